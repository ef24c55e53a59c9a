/*
 * Hosts a two-page pager whose contents come entirely from the launching intent's extras. Page 0
 * is always SearchTerms; page 1 is Myacc when the "wat" extra is 2 and SearchSpon otherwise, and
 * both receive the same argument bundle copied from the intent. On first run the activity opens
 * Howto and finishes. Back and Up from page 1 return to page 0. SearchTerms reports back through
 * onArticleSelected, which either sets the action bar title or switches to page 1.
 */
package com.obsaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.obsaren.adapter.Searchlist;

import java.util.ArrayList;

public class Search extends ActionBarActivity implements
        SearchTerms.OnHeadlineSelectedListener,
        SearchTerms.Onloadthhread

{
    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    Button category, format, brand;
    int fragid;
    public String intcat;
    Searchlist adapter;
    ListView searchlist;
    ArrayList<String> url;
    ArrayList<String> other1;
    ArrayList<String> other2;
    ArrayList<String> itemx;
    ArrayList<String> price;

    PagerAdapter mPagerAdapter;
    ActionBar actionBar;
    PagerTitleStrip mPagerTitleStrip;

    /**
     * Both arrays hold 18 entries, with the second nine repeating the first nine; an index from
     * the "category" extra must fall in 0–17.
     */
    int[] color = {R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, R.drawable.tilepurple, R.drawable.tilered, R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink, R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, R.drawable.tilepurple, R.drawable.tilered, R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink};
    int[] color2 = {R.color.bluelight, R.color.green, R.color.orange, R.color.yellow, R.color.purple, R.color.red, R.color.limegreen, R.color.darkblue, R.color.pink, R.color.bluelight, R.color.green, R.color.orange, R.color.yellow, R.color.purple, R.color.red, R.color.limegreen, R.color.darkblue, R.color.pink};

    SharedPreferences prefs;

    /**
     * A non-empty headline becomes the action bar title, an empty one moves the pager to page 1,
     * and null does nothing.
     */
    @Override
    public void onArticleSelected(String headline, String body) {
        if (headline != null) {
            if (!headline.equals("")) {
                actionBar.setTitle(headline);
            } else {
                mViewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadview();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up always shows page 0 before the default Up handling runs.
        mViewPager.setCurrentItem(0);
        return super.onSupportNavigateUp();
    }

    private void loadview() {
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // "first" defaults to true, so a missing key counts as first run. finish() does not return
        // early, so the rest of setup still runs.
        if (prefs.getBoolean("first", true)) {
            Intent newpostIntent = new Intent(this, Howto.class);
            startActivity(newpostIntent);
            finish();
        }
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The stored version is only ever raised; a failed package lookup is ignored.
            if (prefs.getInt("appversion", 0) < pinfo.versionCode) {
                prefs.edit().putInt("appversion", pinfo.versionCode).commit();
            }

        } catch (Exception xx) {
        }

        actionBar = getSupportActionBar();

        setContentView(R.layout.activity_main);
        // The action bar title is hidden; page names come from the title strip, whose colour
        // follows the "category" extra (default 0).
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);

        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        mPagerTitleStrip.setBackgroundResource(color2[getIntent().getIntExtra("category", 0)]);
        mViewPager.setAdapter(mPagerAdapter);

    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * A new fragment is built on each call. Both pages get identical arguments copied from the
         * intent; "wat" defaults to 6 here, so any value other than 2 selects SearchSpon.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            args.putInt("subcatid", getIntent().getIntExtra("subcatid", 0));
            args.putString("shopname", getIntent().getStringExtra("shopname"));
            args.putInt("shopid", getIntent().getIntExtra("shopid", 0));
            args.putInt("category", getIntent().getIntExtra("category", 0));
            args.putInt("subcat", getIntent().getIntExtra("subcat", 0));
            args.putString("searchparams", getIntent().getStringExtra("searchparams"));
            args.putInt("wat", getIntent().getIntExtra("wat", 6));
            args.putString("sort", getIntent().getStringExtra("sort"));
            switch (position) {
                case 0: {
                    fragment = new SearchTerms();
                    fragment.setArguments(args);
                    break;
                }
                case 1: {
                    if (getIntent().getIntExtra("wat", 6) == 2) {
                        fragment = new Myacc();
                        fragment.setArguments(args);
                    } else {
                        fragment = new SearchSpon();
                        fragment.setArguments(args);
                    }

                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // A fixed count of two keeps positions within the cases getItem handles, so it never
            // returns null.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0: {
                    // Page 0 is titled with the "shopname" extra, which may be null.
                    title = getIntent().getStringExtra("shopname");
                    break;
                }
                case 1: {

                    if (getIntent().getIntExtra("wat", 6) != 2) {
                        title = "Popular Items";
                    } else {
                        title = "My Account";
                    }

                    break;
                }
            }
            return title;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from page 1 returns to page 0; only from page 0 does it leave the activity.
        if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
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

    @Override
    public void onthreadloaded(String result) {

    }
}
