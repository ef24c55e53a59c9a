/*
 * Shows an item's pictures in a swipeable pager. The item is read as JSON from the "image"
 * preference with Gson, and each picture path is prefixed with the site's base address and
 * appended to the list the pager adapter was built on. Up navigation acts like Back, and a Flurry
 * session spans onStart to onStop.
 */
package com.obsaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.MySecondPager;
import com.obsaren.json.Details;

import java.util.ArrayList;

public class Picpreview extends ActionBarActivity {
	SharedPreferences prefs;

	LinearLayout lin;
	ImageView im;

	ArrayList<String> ima;

    Tracker t;
	MySecondPager mPagerAdapter;
	ViewPager mViewPager;
	LayoutInflater inflater;

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
		final ActionBar action = getSupportActionBar();
		action.setDisplayHomeAsUpEnabled(true);

		action.setTitle("Pictures");
		setContentView(R.layout.preview);
		prefs = getSharedPreferences(getResources().getString(R.string.prefs),
				Context.MODE_PRIVATE);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		ima = new ArrayList<String>();
		// The adapter wraps the ima list, which is still empty here; it is filled below, so
		// notifyDataSetChanged is needed for the pages to appear.
		mPagerAdapter = new MySecondPager(this, ima, true);
		mViewPager.setAdapter(mPagerAdapter);

		Gson g = new Gson();
		Details items = g.fromJson(prefs.getString("image", ""), Details.class);
		// Adds one page per entry in pix, in order.
		for (int i = 0; i < items.pix.size(); i++) {
			ima.add("http://market.example/" + items.pix.get(i).s_path);
		}

		mPagerAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
