package com.google.android.gcm;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the old gcm.jar helper, used when Play services are missing; it is not served by
 * any registry. The push service is not rebuilt: register gives this app a registration id at once,
 * kept in the app's own "gcm" preferences, instead of waiting for Google's broadcast.
 */
public final class GCMRegistrar {
	private static final String PREFS = "gcm";
	private static final String KEY = "regId";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = context.getPackageName() + ":" + (senderIds.length == 0 ? "" : senderIds[0]) + ":"
				+ UUID.randomUUID();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).commit();
	}
}
