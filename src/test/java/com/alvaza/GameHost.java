package com.alvaza;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alvaza.androidlib.GpgsActivity;
import com.alvaza.gcm.MyGcmListenerService;
import com.android.vending.billing.InAppBillingStore;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

/** The device and the game's side for the example and the tests: what Android, Unity and the player do. */
public final class GameHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static GpgsActivity launchGame() {
		// setup() runs onCreate through onResume, so the GameHelper exists when this returns.
		return Robolectric.buildActivity(GpgsActivity.class).setup().get();
	}

	public static void addGoogleAccounts(String... names) {
		// The chooser lists only accounts of type "com.google".
		for (String name : names)
			AccountManager.get(app()).addAccountExplicitly(new Account(name, "com.google"), null, null);
	}

	/** The account's first token request opens the consent screen. */
	public static void askConsent(String name) {
		GoogleAuthUtil.askConsent(app(), new Account(name, "com.google"));
	}

	/** Waits for the consent screen that sign-in opened and hands the player's answer back. */
	public static void answerConsentScreen(GpgsActivity game, boolean agree) throws Exception {
		// String.valueOf turns "no activity started yet" into "null", which is the pending value
		// awaited here.
		await(() -> String.valueOf(shadowOf(game).peekNextStartedActivityForResult()), "null");
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		ActivityResult answer = GoogleAuthUtil.showConsentScreen(app(), screen, agree);
		// receiveResult routes the answer back by the request code the activity used.
		shadowOf(game).receiveResult(screen, answer.getResultCode(), answer.getResultData());
	}

	/** Installs the Play Store's billing service, listing two products. */
	public static InAppBillingStore installPlayStore() throws Exception {
		InAppBillingStore store = new InAppBillingStore(app());
		store.addProduct("gem_pack_10", "$0.99", "10 Gems");
		store.addProduct("gem_pack_50", "$3.99", "50 Gems");
		// Action and package must match what IabHelper.startSetup binds, or its bind does not
		// reach this store.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	public static void installPlayServices() {
		// Without this package, connectGcm answers false and shows a SERVICE_MISSING dialog, as
		// GcmTest checks.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(playServices);
	}

	/** Polls as the game does, letting the main thread run, until the value is no longer the pending one. */
	public static String await(Callable<String> value, String pending) throws Exception {
		// At most 500 rounds of 10 ms, about 5 seconds. After that the current value is returned
		// even if it is still pending.
		for (int i = 0; i < 500 && pending.equals(value.call()); i++) {
			// Idling runs callbacks posted to the main looper, such as the inventory listener
			// IabHelper posts.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return value.call();
	}

	/** The game's billing start: the query list, connectBilling, then polling for the inventory. */
	public static String connectBilling(GpgsActivity game, String... productIds) throws Exception {
		game.initProductQueryList();
		for (String id : productIds)
			game.addProductIdToQueryList(id);
		game.connectBilling();
		// getInventoryResult reads "connecting" until the inventory listener has run.
		return await(game::getInventoryResult, "connecting");
	}

	/** Shows the purchase screen that the game opened and hands its answer back as Android does. */
	public static void answerPurchaseScreen(GpgsActivity game, InAppBillingStore store) throws Exception {
		// The purchase screen is taken from the activities the application started.
		Intent screen = shadowOf(app()).getNextStartedActivity();
		ActivityResult answer = store.showPurchaseScreen(screen);
		shadowOf(game).receiveResult(screen, answer.getResultCode(), answer.getResultData());
	}

	public static String lastUnityMessage() {
		// Messages to Unity are read back from the log tag "Unity". The result is null when none
		// was logged.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).msg;
	}

	/** GCM delivers a message; returns the notification it left, or null when none was posted. */
	public static Notification push(String message, String lang, String id, String isLast) {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means a non-null result comes from this push, not one left by an earlier
		// push.
		notifications.cancelAll();
		// Every extra is a string, is_last included.
		Intent delivery = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456789012")
				.putExtra("message", message).putExtra("lang", lang).putExtra("message_id", id).putExtra("is_last", isLast);
		Robolectric.buildService(MyGcmListenerService.class, delivery).create().startCommand(0, 1);
		// The notification is looked up under the fixed ID 20151116. A notification posted under
		// another ID reads as null.
		return shadowOf(notifications).getNotification(20151116);
	}
}
