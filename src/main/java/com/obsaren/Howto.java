/*
 * Shows a swipeable walkthrough of three images. Tapping a page advances to the next page. The
 * button is made visible only on the last page; pressing it logs an analytics event, sets the
 * "first" flag to false, opens Search for recent items and finishes this activity. The pager
 * adapter is an inner class, so its click handlers reach the activity's pager, image list, prefs,
 * tracker and finish().
 */
package com.obsaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class Howto  extends FragmentActivity {
 
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    ViewPager mViewPager;
 
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    HowToAdapter mPagerAdapter;
 
    /**
     * Drawable ids in page order; the adapter gets this same list, so ima.size() matches
     * getCount().
     */
    ArrayList<Integer> ima;
    
    SharedPreferences prefs;
    Tracker t;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
        setContentView(R.layout.viepager);
        
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        ima= new ArrayList<Integer>();
        ima.add(R.drawable.first);
        ima.add(R.drawable.second);

        ima.add(R.drawable.third);
        mPagerAdapter= new HowToAdapter(this, ima);
        mViewPager.setAdapter(mPagerAdapter);
 
 

    }
  
    public class HowToAdapter extends PagerAdapter {
   	 private Context mContext;
   	 Button b;
   	 ImageView im;
   	 public ArrayList<Integer> image;
   	 Bitmap bmpfirst;
   	 int pos=0;
   	 public HowToAdapter(Context context,ArrayList<Integer> image) {
   		 mContext=context;
   		this.image=image;
   	}
   	 
   	 
   	 /**
   	  * Inflates a fresh page on each call; the pager keeps the returned view and later passes it
   	  * to destroyItem and isViewFromObject.
   	  */
   	 @Override
   	    public Object instantiateItem(ViewGroup container, int position) {    
   	        LayoutInflater inflater = LayoutInflater.from(mContext);
   	        View layout = inflater.inflate(R.layout.howtolay, null);
   	        layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With three images, a tap on page index 2 does nothing.
					if(mViewPager.getCurrentItem() < ima.size()-1){
						mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
					}
					
					
				}
			});
   	        layout.setTag(position);
   	        // b and im are overwritten for every page built, so they refer to the page inflated
   	        // most recently.
   	        b=(Button) layout.findViewById(R.id.button1);
   	        b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.Categoryid)).setAction("Start Dealing").build());
					prefs.edit().putBoolean("first", false).commit();
		      Intent openMain= new Intent(mContext,Search.class);
		      openMain.putExtra("wat", 6);
				openMain.putExtra("shopname", "Recent Items");
				openMain.putExtra("category",0);
				// Together with finish() below, this leaves Search on top without this walkthrough
				// beneath it.
				openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(openMain);
				finish();
				}
			});
   	        // With three images, only position 2 shows the button.
   	        if(position==image.size()-1){
   	        	b.setVisibility(View.VISIBLE);
   	        }
   	        im = (ImageView) layout.findViewById(R.id.imageView1);
   	        im.setImageResource(image.get(position));
   	         	        
   	        // The page has to be added to the container here; destroyItem removes the same view.
   	        container.addView(layout);
   	        
 
   	        return layout;
   	 }
   	 
   	 @Override
   	    public CharSequence getPageTitle (int position) {
   				// Titles are just the position as text, for example "0".
   				return ""+position;
   	 	
   }
       
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    container.removeView((View)object);
		}

       @Override
       public int getCount() {
           return image.size();
       }
       @Override
       public boolean isViewFromObject(View view, Object object) {
    	   return view == object;
       }
       @Override
       public float getPageWidth(int position) {
           // Each page fills the whole pager width.
           return 1f;
       }
   }
}
