package com.obsaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsaren.net.Campaign;

/**
 * Receives the store's install-referrer broadcast, keeps its referrer under "referrer" and
 * reports the install with Campaign.
 */
public class CampaignReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// commit writes synchronously, so "referrer" is stored before Campaign starts.
		context.getSharedPreferences(context.getResources().getString(R.string.prefs), Context.MODE_PRIVATE)
				.edit().putString("referrer", intent.getStringExtra("referrer")).commit();
		// Campaign gets the application context, which outlives this receiver.
		new Campaign().execute(context.getApplicationContext());
	}
}
