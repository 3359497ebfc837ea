package com.alvaza.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.alvaza.shared_db.SharedDataBase;
import com.google.android.gms.iid.InstanceID;

/**
 * Registers the app with GCM for the game's sender and stores the registration token in the
 * shared database, where GpgsActivity.getGcmToken reads it.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	/**
	 * This runs on the IntentService worker thread, so the blocking token request does not hold
	 * the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		SharedDataBase sharedDb = SharedDataBase.getSharedDb();
		try {
			// The sender ID is read from the shared database, and "GCM" is the token scope.
			String token = InstanceID.getInstance(this).getToken(sharedDb.getGcmSenderId(), "GCM");
			sharedDb.setGcmToken(token);
			Log.d(TAG, "GCM registration token stored");
		} catch (Exception e) {
			// The stored token stays as it was.
			Log.d(TAG, "Failed to get a GCM registration token", e);
		}
	}
}
