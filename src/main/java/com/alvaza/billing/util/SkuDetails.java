package com.alvaza.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the details JSON that the store returns. */
public class SkuDetails {
	String mJson;
	String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// The JSON is kept whole as given. Only productId is read, and it must be present.
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String GetJsonSkuDetails() {
		return mJson;
	}
}
