/*
 * Starts Android's account chooser, limited to the "com.google" account type, for a result under
 * request code 9001. When the activity forwards that result to onActivityResult, it marks the
 * player signed in and calls the listener's success callback, or calls its failure callback. The
 * signed-in flag starts false and is only ever set to true here.
 */
package com.alvaza.androidlib;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

/**
 * Signs the player in with a Google account: starts Android's account chooser for Google
 * accounts and tells its listener how the chooser was answered.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * onActivityResult ignores results under any other request code, so the activity can forward
	 * every result here.
	 */
	static final int RC_SIGN_IN = 9001;

	Activity mActivity;
	GameHelperListener mListener;
	boolean mSignedIn = false;

	public GameHelper(Activity activity, GameHelperListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public void beginUserInitiatedSignIn() {
		// No preselected account, no allowed-account list and no forced prompt; only the account
		// type narrows the list.
		Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
		mActivity.startActivityForResult(chooser, RC_SIGN_IN);
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_SIGN_IN)
			return;
		// Any other result, including a cancelled chooser, counts as failure; the chosen account
		// in the intent is not read.
		if (responseCode == Activity.RESULT_OK) {
			mSignedIn = true;
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}

	public static Dialog makeSimpleDialog(Activity activity, String text) {
		return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}
}
