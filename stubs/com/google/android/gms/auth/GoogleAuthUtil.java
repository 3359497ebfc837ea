// Stand-in for Google Play services' sign-in (not rebuilt here): issues an opaque token for a
// Google account that the device holds, computed from the account and the scope; any other
// account is refused. An account that was asked for its consent gets the consent screen's intent
// instead, until the player agrees there.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
	static final String CONSENT = "consent";

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		AccountManager accounts = AccountManager.get(context);
		for (Account account : accounts.getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				if (accounts.getUserData(account, CONSENT) != null)
					throw new UserRecoverableAuthException("NeedPermission", new Intent(CONSENT).putExtra("account", account));
				// Gives the same token on every call for one account and scope, while Play
				// services gets a real one from Google's servers.
				byte[] seed = (accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8);
				return UUID.nameUUIDFromBytes(seed).toString();
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	/** Makes the account's next token request wait for the player's consent. */
	public static void askConsent(Context context, Account account) {
		AccountManager.get(context).setUserData(account, CONSENT, "asked");
	}

	/** The consent screen: the player agrees or backs out. */
	public static ActivityResult showConsentScreen(Context context, Intent screen, boolean agree) {
		if (!agree)
			return new ActivityResult(Activity.RESULT_CANCELED, null);
		AccountManager.get(context).setUserData(screen.getParcelableExtra("account", Account.class), CONSENT, null);
		return new ActivityResult(Activity.RESULT_OK, new Intent());
	}
}
