/*
 * Shows the text from the launching intent's "message" extra in a dialog while keeping the screen
 * on, and closes the activity when the dialog's button is pressed.
 */
package com.alvaza.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a received GCM message in an AlertDialog and finishes when the user
 * confirms it.
 */

public class GcmMsgActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("RegIntentService", "GcmMsgActivity is started");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle extras = getIntent().getExtras();

		// The extras are read with no null check, so this activity must be started with extras, as
		// the listener service's notification intent is.
		String msg = extras.getString("message");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setNeutralButton("ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the activity here also removes the dialog, since the dialog belongs to
				// this activity.
				GcmMsgActivity.this.finish();
			}
		});
		alertDialog.setTitle("AttackOn");
		alertDialog.setMessage(msg);
		alertDialog.show();
	}

}
