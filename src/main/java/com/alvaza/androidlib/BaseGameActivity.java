package com.alvaza.androidlib;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity with Google sign-in through a GameHelper; the sign-in callbacks are left to
 * the subclass.
 */
public abstract class BaseGameActivity extends UnityPlayerActivity implements GameHelper.GameHelperListener {

	protected GameHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built after super.onCreate. The other methods here all use it, so none of them may run
		// before onCreate.
		mHelper = new GameHelper(this, this);
	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	public void connectGoogle() {
		mHelper.beginUserInitiatedSignIn();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the helper, which ignores request codes other than its own sign-in
		// code.
		mHelper.onActivityResult(requestCode, resultCode, data);
	}
}
