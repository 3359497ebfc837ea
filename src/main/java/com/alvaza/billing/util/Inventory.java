package com.alvaza.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Owned purchases and product details, each by SKU, as a query found them. */
public class Inventory {
	/**
	 * Linked maps keep the order the store returned. A repeated SKU keeps its first position but
	 * takes the newest value.
	 */
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** A copy: erasing purchases does not change a list already handed out. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	/**
	 * An SKU that is not present is ignored.
	 */
	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}
}
