// Stand-in for Google Play services' sign-in (not rebuilt here): an authentication failure.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
