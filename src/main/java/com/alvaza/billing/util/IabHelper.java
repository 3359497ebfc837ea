/*
 * Binds to Play's billing service through startSetup, whose connection callback stores the service
 * stub that every later call uses, so queries, purchases and consumes depend on setup having
 * connected first. queryInventoryAsync fills an Inventory on a new thread and posts the outcome to
 * the main looper. launchPurchaseFlow records a request code and listener that
 * handleActivityResult later matches against the activity's result. Outcomes travel as IabResult,
 * mixing the service's codes (0 and up) with the helper's negative ones, and dispose unbinds and
 * drops the service and the purchase listener.
 */
package com.alvaza.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): binds to it, queries owned purchases
 * and product details, opens its purchase screen and consumes purchases.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * IabResult.toString uses service codes as indexes into its description table, so 3 reads
	 * "Billing unavailable" and 6 reads "Error".
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// The helper's own failures.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative so they never collide with a service code; IabResult.toString describes any of them
	 * as "Helper error".
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;
	// Kept for signature checks, which this helper does not make.
	String mSignatureBase64;
	boolean mDebugLog;

	ServiceConnection mServiceConn;
	IInAppBillingService mService;

	/**
	 * -1 until a purchase is launched; stays set after the flow ends, including when it fails to
	 * open.
	 */
	int mPurchaseRequestCode = -1;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	/** Binds to the billing service and reports whether it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable so a null stub is reported as a failure instead of being
				// called.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing setup finished with response " + response);
				// bindService delivers this callback on the main thread, so the setup listener
				// runs there.
				listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android requires an explicit package for bindService intents, so the Play Store package
		// is named.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails no connection callback will come, so the listener is told at once.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
	}

	/**
	 * A second call only clears fields, because the connection is nulled after the first unbind.
	 */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Fetches owned purchases and, when asked, the details of the given SKUs off the main thread,
	 * then reports on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Bound to the main looper whatever thread calls, so the listener always runs on the main
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					// Details are fetched only when purchases came back OK; otherwise the
					// purchases' code is the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inventory, moreSkus);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					// A parse error in any Purchase or SkuDetails ends the query; entries parsed
					// before it stay in the inventory.
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory query");
				logDebug("Inventory query finished with response " + response);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The inventory is passed even on failure, and may be partly filled.
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// Passes no continuation token, so only the first page the service returns is read.
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			// Inventory keys purchases by SKU, so a later entry with the same SKU replaces an
			// earlier one.
			for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				inventory.addPurchase(new Purchase(json));
		}
		return response;
	}

	int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Products the service doesn't know are left out of DETAILS_LIST, so three queried ids can
		// yield two entries, as BillingTest checks.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST"))
				inventory.addSkuDetails(new SkuDetails(json));
		}
		return response;
	}

	/**
	 * Opens the service's purchase screen for a result with the given request code; its answer
	 * comes back through handleActivityResult. Reports a failure at once when it cannot open it.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Stored before the call so handleActivityResult can match the screen's answer to this
		// listener.
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				// The answer arrives in the activity's onActivityResult under requestCode, which
				// must be forwarded to handleActivityResult.
				act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy " + sku);
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to open the purchase screen");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to reach the billing service");
		}
		logDebug(failure.toString());
		// With no listener a failure is only logged.
		if (listener != null)
			listener.onIabPurchaseFinished(failure, null);
	}

	/** Returns false for any request code but the purchase's; otherwise reports its answer. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mPurchaseRequestCode)
			return false;
		// Missing data counts as error 6, while data lacking RESPONSE_CODE counts as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result;
		Purchase purchase = null;
		// Data is non-null here, since null data already forced the response to an error.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				result = new IabResult(response, "Purchase successful");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read the purchase data");
			}
		} else {
			// A non-OK activity result carrying an OK code is reported as cancelled:
			// RESULT_CANCELED with no code gives response 1, "User cancelled".
			if (response == BILLING_RESPONSE_RESULT_OK)
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			result = new IabResult(response, "Purchase not completed");
		}
		logDebug(result.toString());
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		// True even without a listener, telling the caller the result was claimed.
		return true;
	}

	/** Consumes the purchase through the service by its token; throws when that fails. */
	public void consumeSync(Purchase itemInfo) throws RemoteException {
		// Runs on the calling thread and blocks on the service call.
		int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IllegalStateException(new IabResult(response, "Error consuming " + itemInfo.getSku()).toString());
		logDebug("Consumed " + itemInfo.getSku());
	}
}
