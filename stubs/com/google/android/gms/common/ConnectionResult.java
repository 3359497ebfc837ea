// Stand-in for Google Play services (not on this device): the status codes the plug-in uses.
package com.google.android.gms.common;

/**
 * Only two of Play services' status codes exist here.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
