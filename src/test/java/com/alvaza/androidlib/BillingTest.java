/*
 * Robolectric tests of the game's billing: the product query and inventory, buying from a store
 * that pays or not, consuming, and a sign-in result arriving while billing is connected. Each test
 * installs the fake Play Store itself, and buyGemPack sets up a store, a launched game, a billing
 * connection and one answered purchase for the buy and consume tests.
 */
package com.alvaza.androidlib;

import static com.alvaza.GameHost.answerPurchaseScreen;
import static com.alvaza.GameHost.connectBilling;
import static com.alvaza.GameHost.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvaza.GameHost;
import com.android.vending.billing.InAppBillingStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void inventoryListsQueriedProductsAndNoPurchases() throws Exception {
		GameHost.installPlayStore();
		GpgsActivity game = GameHost.launchGame();

		assertEquals("succeeded", connectBilling(game, "gem_pack_50", "no_such_product", "gem_pack_10"));
		JSONArray details = new JSONArray(game.getJsonAllSkuDetails());
		assertEquals(2, details.length());
		// Details follow the order of the queried ids with unknown ones dropped: gem_pack_50
		// first, then gem_pack_10 at $0.99.
		assertEquals("gem_pack_50", details.getJSONObject(0).getString("productId"));
		assertEquals("$0.99", details.getJSONObject(1).getString("price"));
		assertEquals("[]", game.getJsonAllPurchases());
	}

	@Test
	public void inventoryFailsWithoutThePlayStore() throws Exception {
		// No Play Store is installed, so binding fails and the inventory result reads "failed".
		assertEquals("failed", connectBilling(GameHost.launchGame(), "gem_pack_10"));
	}

	/**
	 * Kept in a field so a test can answer a second purchase screen from the same store.
	 */
	InAppBillingStore store;

	/** The game buys gem_pack_10 from a store that is paid or not. */
	GpgsActivity buyGemPack(boolean pays) throws Exception {
		store = GameHost.installPlayStore();
		store.setPays(pays);
		GpgsActivity game = GameHost.launchGame();
		connectBilling(game, "gem_pack_10");
		game.buyProduct("gem_pack_10", 10001, "payload-1");
		answerPurchaseScreen(game, store);
		return game;
	}

	@Test
	public void paidPurchaseSucceedsAndStaysOwned() throws Exception {
		GpgsActivity game = buyGemPack(true);
		assertEquals("GoogleBuyer.OnPurchaseGoogleProduct(succeeded)", lastUnityMessage());
		game.buyProduct("gem_pack_50", 10002, "payload-2");
		answerPurchaseScreen(game, store);

		// The game is started again: both purchases are still owned.
		game.finish();
		// A fresh activity finds both purchases, so they are held by the store, not by the
		// finished game.
		GpgsActivity restarted = GameHost.launchGame();
		connectBilling(restarted, "gem_pack_10");
		String owned = restarted.getJsonAllPurchases();
		assertEquals(2, new JSONArray(owned).length());
		assertTrue(owned.contains("\"productId\":\"gem_pack_10\""));
		assertTrue(owned.contains("\"developerPayload\":\"payload-2\""));
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception {
		GpgsActivity game = buyGemPack(false);
		assertEquals("GoogleBuyer.OnPurchaseGoogleProduct(failed)", lastUnityMessage());
		assertEquals("[]", game.getJsonAllPurchases());
	}

	@Test
	public void consumeSendsThePurchaseAndEndsOwnership() throws Exception {
		GpgsActivity game = buyGemPack(true);
		// Captured before consuming, since the message to Unity carries the consumed purchase's
		// JSON.
		String purchase = new JSONArray(game.getJsonAllPurchases()).getJSONObject(0).toString();

		game.consumeInAppPurchase("gem_pack_10");
		assertEquals("GoogleBuyer.OnConsumeInAppPurchse(" + purchase + ")", lastUnityMessage());
		assertEquals("[]", game.getJsonAllPurchases());
		// Querying again shows the store no longer lists the consumed purchase either.
		connectBilling(game, "gem_pack_10");
		assertEquals("[]", game.getJsonAllPurchases());

		// Consuming again with nothing owned sends "error" to Unity.
		game.consumeInAppPurchase("gem_pack_10");
		assertEquals("GoogleBuyer.OnConsumeInAppPurchse(error)", lastUnityMessage());
	}

	@Test
	public void resultWithAnotherRequestCodeGoesOnToSignIn() throws Exception {
		GameHost.installPlayStore();
		GameHost.addGoogleAccounts("player@example.com");
		GpgsActivity game = GameHost.launchGame();
		connectBilling(game, "gem_pack_10");

		// The chooser's result uses a request code other than the purchase's, so it reaches
		// sign-in and no billing message goes to Unity.
		assertEquals("succeeded", SignInTest.signIn(game, Activity.RESULT_OK));
		assertEquals(null, lastUnityMessage());
	}
}
