/*
 * A single process-wide instance, reached through getSharedDb, holds GCM settings behind one lock.
 * These are the sender id, rebuilt on every call by interleaving two strings with
 * StringUtil.MergeCrossString, and the registration token, which stays empty until setGcmToken is
 * called.
 */
package com.alvaza.shared_db;

import com.alvaza.util.StringUtil;

public class SharedDataBase {
	final static SharedDataBase SingletoneDb = new SharedDataBase();

	final Object mDbLock = new Object();

	String mGcmToken = "";

	public static SharedDataBase getSharedDb() {
		return SingletoneDb;
	}

	public String getGcmSenderId() {
		synchronized (mDbLock) {
			String value1 = "YOUR_SENDER_ID_PART_0";
			String value2 = "YOUR_SENDER_ID_PART_1";

			return StringUtil.MergeCrossString(value1, value2);
		}
	}

	public void setGcmToken(String token) {
		synchronized (mDbLock) {
			mGcmToken = token;
		}
	}

	public String getGcmToken() {
		synchronized (mDbLock) {
			return mGcmToken;
		}
	}
}
