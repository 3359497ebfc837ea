// Stand-in for Google Play services' sign-in (not rebuilt here): issues an opaque token for a
// Google account that the device holds, computed from the account and the scope; any other
// account is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				byte[] seed = (accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8);
				return UUID.nameUUIDFromBytes(seed).toString();
			}
		}
		throw new GoogleAuthException("BadUsername");
	}
}
