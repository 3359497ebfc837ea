// Stand-in for the Play Store's in-app billing service and purchase screen (Google Play is not
// here). One store for the device, in memory: products are listed with addProduct, owned purchases
// stay owned until consumed. It answers unpaid: the purchase screen answers "user cancelled"
// unless a test has called setPays(true). The device's host binds it for the Play Store's
// BIND action and shows its purchase screen with showPurchaseScreen.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the billing calls from in-memory maps: showPurchaseScreen, with mPays set, records an
 * owned purchase under its sku, getPurchases lists it, and consumePurchase removes it by token, so
 * the sku can be bought again.
 */
public class InAppBillingStore extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4,
			RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	final Context mContext;
	final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	boolean mPays;
	int mOrders;

	public InAppBillingStore(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String price, String title) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title));
	}

	public synchronized void setPays(boolean pays) {
		mPays = pays;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Gives RESULT_OK for every apiVersion and type, unlike the Play Store, which reports
		// billing unavailable for an unsupported version or type.
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku))
				details.add(mProducts.get(sku).toString());
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku))
			return response(RESULT_ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku))
			return response(RESULT_ITEM_ALREADY_OWNED);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/** The purchase screen that a BUY_INTENT opens: its answer, as the screen returns it. */
	public synchronized ActivityResult showPurchaseScreen(Intent screen) throws JSONException {
		String sku = screen.getStringExtra("sku");
		if (!mPays)
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
		JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++mOrders))
				.put("packageName", screen.getStringExtra("packageName")).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra("developerPayload"))
				.put("purchaseToken", UUID.randomUUID().toString());
		mOwned.put(sku, purchase);
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchases = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values())
			purchases.add(purchase.toString());
		Bundle answer = response(RESULT_OK);
		// The type and continuation token are ignored, and unlike the Play Store no item list,
		// signature list or continuation token is added.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
