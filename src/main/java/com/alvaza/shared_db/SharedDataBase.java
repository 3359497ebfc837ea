package com.alvaza.shared_db;

import com.alvaza.util.StringUtil;

public class SharedDataBase {
	/**
	 * A single instance is created at class load and shared through getSharedDb.
	 */
	final static SharedDataBase SingletoneDb = new SharedDataBase();

	final Object mDbLock = new Object();

	String mGcmToken = "";

	public static SharedDataBase getSharedDb() {
		return SingletoneDb;
	}

	public String getGcmSenderId() {
		synchronized (mDbLock) {
			String f0s = "YOUR_SENDER_ID_PART_0";
			String f1s = "YOUR_SENDER_ID_PART_1";

			// The id is merged from two halves and comes back empty when their lengths differ.
			return StringUtil.MergeCrossString(f0s, f1s);
		}
	}

	public void setGcmToken(String token) {
		// The lock keeps token reads and writes consistent across threads.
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
