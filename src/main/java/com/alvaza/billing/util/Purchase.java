/*
 * Parses the store's purchase JSON once, keeping the raw text beside its productId and
 * purchaseToken fields; the constructor throws JSONException when the text isn't JSON or either
 * field is missing. The copy constructor takes the same three strings from another purchase.
 */
package com.alvaza.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the purchase data JSON that the store returns. */
public class Purchase {
	String mOriginalJson;
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSku = json.getString("productId");
		mToken = json.getString("purchaseToken");
	}

	public Purchase(Purchase other) {
		mOriginalJson = other.mOriginalJson;
		mSku = other.mSku;
		mToken = other.mToken;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String GetJsonPurchase() {
		return mOriginalJson;
	}
}
