// Stand-in for Google Play services' sign-in (not rebuilt here): a failure the user could resolve.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
