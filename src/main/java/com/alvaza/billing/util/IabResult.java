package com.alvaza.billing.util;

/**
 * The outcome of an in-app billing call: the billing service's response code (or one of
 * IabHelper's own negative codes) and a message.
 */
public class IabResult {
	/**
	 * Indexed by service response code 0 to 8, so the order must follow the codes. For example,
	 * index 3 is "Billing unavailable", matching BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
	 */
	static final String[] SERVICE_RESPONSES = { "OK", "User cancelled", "Unknown", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Negative helper codes and any code past 8 read "Helper error", for example -1001 or 9.
		String description = mResponse >= 0 && mResponse < SERVICE_RESPONSES.length ? SERVICE_RESPONSES[mResponse] : "Helper error";
		return "IabResult: " + mMessage + " (response " + mResponse + ": " + description + ")";
	}
}
