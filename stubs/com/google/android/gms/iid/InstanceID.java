// Stand-in for Google Play services' instance id (the GCM server is not here): issues a
// registration token computed from the app and the sender, so different senders get different
// tokens; an empty sender is refused as GCM does.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
	final String mPackageName;

	InstanceID(String packageName) {
		mPackageName = packageName;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getPackageName());
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty())
			throw new IOException("INVALID_SENDER");
		// Computed locally, so it never fails offline as the real server request can.
		byte[] seed = (mPackageName + "\n" + authorizedEntity + "\n" + scope).getBytes(StandardCharsets.UTF_8);
		return UUID.nameUUIDFromBytes(seed).toString();
	}
}
