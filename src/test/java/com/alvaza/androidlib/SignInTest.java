/*
 * Tests of Google sign-in: which account is picked, the token handed out once and again on a
 * second sign-in, the consent screen on first use, and failure when the chooser is cancelled or no
 * Google account exists. signIn drives connectGoogle, answers the chooser with the given result
 * code and polls until the result leaves "connecting".
 */
package com.alvaza.androidlib;

import static com.alvaza.GameHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alvaza.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	static String signIn(GpgsActivity game, int chooserAnswer) throws Exception {
		game.connectGoogle();
		// The state is "connecting" at once, before the chooser has any answer.
		assertEquals("connecting", game.getConnectionResult());
		Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(chooser, chooserAnswer, new Intent());
		return await(game::getConnectionResult, "connecting");
	}

	@Test
	public void signInGivesFirstEmailAccountAndItsTokenOnce() throws Exception {
		GameHost.addGoogleAccounts("player-one", "player@example.com", "second@example.com");
		GpgsActivity game = GameHost.launchGame();

		assertEquals("succeeded", signIn(game, Activity.RESULT_OK));
		assertEquals("player@example.com", game.popAccountEmail());
		String token = game.popAccountToken();
		assertFalse(token.isEmpty());
		// Both pops are empty after their first call.
		assertEquals("", game.popAccountEmail());
		assertEquals("", game.popAccountToken());

		// Signed in already: straight to the token, without the chooser.
		game.connectGoogle();
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("succeeded", await(game::getConnectionResult, "connecting"));
		assertEquals(token, game.popAccountToken());
	}

	@Test
	public void firstUseAsksConsentAndSignsInOnceGiven() throws Exception {
		GameHost.addGoogleAccounts("player@example.com");
		GameHost.askConsent("player@example.com");
		GpgsActivity game = GameHost.launchGame();

		game.connectGoogle();
		Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		// Refusing consent makes the sign-in fail even though the chooser answered OK.
		GameHost.answerConsentScreen(game, false);
		assertEquals("failed", await(game::getConnectionResult, "connecting"));

		game.connectGoogle();
		// The second attempt is answered with consent and succeeds with a token.
		GameHost.answerConsentScreen(game, true);
		assertEquals("succeeded", await(game::getConnectionResult, "connecting"));
		assertFalse(game.popAccountToken().isEmpty());
	}

	@Test
	public void cancelledChooserOrNoGoogleAccountFails() throws Exception {
		GpgsActivity game = GameHost.launchGame();
		// No accounts are added: a cancelled chooser fails, and so does an OK answer with no
		// Google account to use.
		assertEquals("failed", signIn(game, Activity.RESULT_CANCELED));
		assertEquals("failed", signIn(game, Activity.RESULT_OK));
	}
}
