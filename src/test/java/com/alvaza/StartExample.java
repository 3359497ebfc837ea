/*
 * One run through every job the game's scripts call, printing each answer: sign-in through the
 * chooser, the billing query, an unpaid buy, consuming a product not owned, GCM registration
 * without and then with Play services, four pushes and tapping the notification. Each step reads
 * state left by the ones before, so their order matters, and polling through GameHost.await lets
 * the main thread run between checks.
 */
package com.alvaza;

import static com.alvaza.GameHost.await;
import static com.alvaza.GameHost.lastUnityMessage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.alvaza.androidlib.GpgsActivity;
import com.alvaza.gcm.GcmMsgActivity;
import com.alvaza.gcm.RegistrationIntentService;
import com.android.vending.billing.InAppBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example, not run as a test: Android (Robolectric) launches the game's activity, then
 * each job runs once the way the game's scripts and the player would, and what comes back is
 * printed. Run it with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// The device: two Google accounts, the first not named by an e-mail address, and the Play
		// Store with two products.
		GameHost.addGoogleAccounts("player-one", "player@example.com");
		InAppBillingStore store = GameHost.installPlayStore();
		GpgsActivity game = GameHost.launchGame();

		System.out.println("== Google sign-in");
		game.connectGoogle();
		// Printed right after the call, while the chooser is still open, so it reads "connecting",
		// as SignInTest asserts.
		System.out.println("getConnectionResult: " + game.getConnectionResult());
		Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
		System.out.println("chooser started: " + chooser.getComponent().getClassName());
		// The chooser gets an OK answer with an empty intent; sign-in then goes on by itself, so
		// await polls until the result leaves "connecting".
		shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		System.out.println("getConnectionResult: " + await(game::getConnectionResult, "connecting"));
		// Each pop hands its value out once, so each second call prints "", as SignInTest asserts.
		System.out.println("popAccountEmail: " + game.popAccountEmail() + ", again: \"" + game.popAccountEmail() + "\"");
		System.out.println("popAccountToken: " + game.popAccountToken() + ", again: \"" + game.popAccountToken() + "\"");
		// Already signed in, so no chooser is started and the flow goes straight to the token.
		game.connectGoogle();
		System.out.println("second connectGoogle, chooser started: " + (shadowOf(game).getNextStartedActivityForResult() != null));
		System.out.println("getConnectionResult: " + await(game::getConnectionResult, "connecting") + ", popAccountToken: " + game.popAccountToken());

		System.out.println("== Billing: products and owned purchases");
		// The store lists only two products, so no_such_product yields no details.
		System.out.println("getInventoryResult: " + GameHost.connectBilling(game, "gem_pack_10", "gem_pack_50", "no_such_product"));
		System.out.println("getJsonAllSkuDetails: " + game.getJsonAllSkuDetails());
		System.out.println("getJsonAllPurchases: " + game.getJsonAllPurchases());

		System.out.println("== Billing: buying (the store answers unpaid)");
		// The store installed here was never told to pay, so the purchase screen answers unpaid
		// and Unity is expected to hear the failed form.
		game.buyProduct("gem_pack_10", 10001, "payload-1");
		GameHost.answerPurchaseScreen(game, store);
		System.out.println("sent to Unity: " + lastUnityMessage());

		System.out.println("== Billing: consuming a product not owned");
		game.consumeInAppPurchase("gem_pack_10");
		System.out.println("sent to Unity: " + lastUnityMessage());

		System.out.println("== GCM registration");
		// Without Play services connectGcm returns "false" and shows a dialog whose message
		// GcmTest expects to be "SERVICE_MISSING".
		System.out.println("connectGcm without Play services: " + game.connectGcm());
		System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		GameHost.installPlayServices();
		// Cleared so the next started service read below is the registration one.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		System.out.println("connectGcm with Play services: " + game.connectGcm());
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("service started: " + registration.getComponent().getClassName());
		// Robolectric records started services without running them, so the registration service
		// is built and its command run here.
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		// The token reads "" until the service stores one, so await polls for any other value.
		System.out.println("getGcmToken: " + await(game::getGcmToken, ""));

		System.out.println("== GCM pushes (device language: eng)");
		// With the device language eng: the eng push is shown, the fra one that isn't last is
		// dropped, the deu one marked last is shown, and the same id again is dropped.
		print("101", GameHost.push("Welcome back!", "eng", "101", "false"));
		print("102", GameHost.push("Bienvenue !", "fra", "102", "false"));
		Notification shown = GameHost.push("Willkommen!", "deu", "103", "true");
		print("103", shown);
		print("103 again", GameHost.push("Willkommen!", "deu", "103", "true"));

		System.out.println("== Tapping the notification");
		// The notification's saved intent opens GcmMsgActivity the way a tap would.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		GcmMsgActivity messageScreen = Robolectric.buildActivity(GcmMsgActivity.class, tap).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets the click's work run before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after \"ok\", finishing: " + messageScreen.isFinishing());
	}

	static void print(String push, Notification shown) {
		System.out.println("push " + push + ": " + (shown == null ? "dropped" : "shown, icon " + shown.getSmallIcon().getResId()
				+ ", " + shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT)));
	}
}
