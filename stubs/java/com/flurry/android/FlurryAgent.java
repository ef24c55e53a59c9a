package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, whose version with these calls is not served by any
 * registry. Analytics is not rebuilt: sessions start and end without sending anything.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
