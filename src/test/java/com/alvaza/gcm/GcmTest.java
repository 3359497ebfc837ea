/*
 * Tests of GCM: registration storing a token in the shared database, a missing Play services
 * showing its error dialog and starting nothing, which pushes become notifications, and tapping a
 * notification to open the message dialog whose OK finishes the activity. GameHost.push clears
 * notifications before each delivery, so each returned notification comes from that push alone.
 */
package com.alvaza.gcm;

import static com.alvaza.GameHost.await;
import static com.alvaza.GameHost.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.alvaza.GameHost;
import com.alvaza.androidlib.GpgsActivity;
import com.alvaza.shared_db.SharedDataBase;
import com.meldetro.attackon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	@Test
	public void registrationStoresTheToken() throws Exception {
		// The shared database's token is cleared first, so the await below can only end on a token
		// this registration stored.
		SharedDataBase.getSharedDb().setGcmToken("");
		GameHost.installPlayServices();
		GpgsActivity game = GameHost.launchGame();

		assertEquals("true", game.connectGcm());
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric records the started service without running it, so it is built and run here.
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		assertFalse(await(game::getGcmToken, "").isEmpty());
	}

	@Test
	public void withoutPlayServicesRegistrationShowsTheErrorDialog() {
		GpgsActivity game = GameHost.launchGame();

		assertEquals("false", game.connectGcm());
		// No registration service is started when Play services are missing.
		assertEquals("SERVICE_MISSING", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void pushInTheDeviceLanguageOrLastOfItsSetOnceIsShown() {
		// The device language is eng, so this push is shown with the app icon and the "Attack On"
		// title.
		Notification shown = push("Welcome back!", "eng", "101", "false");
		assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
		assertEquals("Attack On", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Welcome back!", shown.extras.getString(Notification.EXTRA_TEXT));

		// A push in another language that isn't the last of its set is dropped.
		assertNull(push("Bienvenue !", "fra", "102", "false"));
		// The last of a set is shown whatever its language, but a repeat of its id is dropped.
		assertNotNull(push("Willkommen!", "deu", "103", "true"));
		assertNull(push("Willkommen!", "deu", "103", "true"));
	}

	@Test
	public void tapShowsTheLatestMessageAndOkCloses() {
		push("Welcome back!", "eng", "101", "true");
		// Tapping this second notification shows the latest message, "New season!", not the first.
		Notification shown = push("New season!", "eng", "104", "true");

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		GcmMsgActivity screen = Robolectric.buildActivity(GcmMsgActivity.class, tap).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title "AttackOn" differs from the notification's title "Attack On".
		assertEquals("AttackOn", shadowOf(dialog).getTitle());
		assertEquals("New season!", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling runs the click's work so the finishing state can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
