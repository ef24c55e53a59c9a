package com.obsaren;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.obsaren.other.NextPage;

/**
 * The "Win Airtime" screen: the invite offer and the page beside it.
 */
public class MainActivity extends ActionBarActivity implements NextPage {
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Win Airtime");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_invite);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves like back and closes this screen.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public void Callback(int x) {
		mViewPager.setCurrentItem(x);
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new WelcomeFragment();
			}
			return new StatFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? "Invite Friends" : "Stats";
		}
	}
}
