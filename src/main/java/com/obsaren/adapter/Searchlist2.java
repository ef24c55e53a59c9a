/*
 * Works like the sibling search-list adapter, with four differences. Rows with an empty url hide
 * the picture with GONE and skip the cache and the download. Pictures go through getCroppedBitmap
 * with 150 instead of rounding. "Unread" rows switch their main texts to bold, where the sibling
 * uses a background and a colour. Both typefaces are loaded on every getView call, because a
 * reused row that was shown bold must get them back.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsaren.R;
import com.obsaren.other.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class Searchlist2 extends BaseAdapter {	
	Context context;
	public ArrayList<String> item;
	/**
	 * Index i of every list describes row i. getCount reads only item, so each other list needs at
	 * least item.size() entries.
	 */
	public ArrayList<String> price, curr, other2, other1, url, nego, pending,x;	
	/**
	 * Overwritten on each cache hit; it keeps only the most recent decoded picture.
	 */
	public Bitmap bit;	
	RoundedImageView rnd;
		
	 public Searchlist2(Context context,ArrayList<String>item, ArrayList<String> price, ArrayList<String> curr, ArrayList<String> other1,ArrayList<String> other2, ArrayList<String>url, ArrayList<String>nego, ArrayList<String>pending, ArrayList<String> x) {
	        
		 this.context = context;
		 this.item=item;
	     this.price=price;
		 this.curr=curr;
		 this.other1=other1;		 
		 this.other2=other2;		 
		 this.url=url;	
		 this.nego=nego;			 
		 this.pending=pending;	
		 this.x=x;
		 rnd = new RoundedImageView();
		
} 

	@Override
	public int getCount() {
		return this.item.size();
	}

	@Override
	public Object getItem(int position) {
		return this.item.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		
		// Loaded on every bind, not only at inflation, because the reset below needs both fonts
		// for recycled rows.
		Typeface type1 = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
	
		Typeface type2 = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-LightItalic.ttf");

		if (convertView == null) {
			
			viewHolder = new ViewHolder();

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Only a newly inflated row looks up its views; recycled rows reuse the ViewHolder
			// from the tag.
			convertView = mInflater.inflate(R.layout.searchlist2, null);
			
			convertView.setTag(viewHolder); 
			
			viewHolder.lays = (LinearLayout) convertView.findViewById(R.id.searchlayout);
			
			viewHolder.itemt = (TextView) convertView.findViewById(R.id.searchtextpart);
			viewHolder.itemt.setTypeface(type2);
			
			viewHolder.pricet = (TextView) convertView.findViewById(R.id.searchtextprice);
			viewHolder.pricet.setTypeface(type2);

			viewHolder.currt = (TextView) convertView.findViewById(R.id.searchtextcurr);
			viewHolder.currt.setTypeface(type1);
			
			viewHolder.other1t = (TextView) convertView.findViewById(R.id.searchtextother1);
			viewHolder.other1t.setTypeface(type1);
			
			viewHolder.other2t = (TextView) convertView.findViewById(R.id.searchtextother2);
			viewHolder.other2t.setTypeface(type1);
			
			viewHolder.negot = (TextView) convertView.findViewById(R.id.searchtextnego);
			viewHolder.negot.setTypeface(type1);			
			
			viewHolder.itempic = (ImageView) convertView.findViewById(R.id.searchimageimage);		
			
			viewHolder.pending = (TextView) convertView.findViewById(R.id.searchtexttag);
			viewHolder.pending.setTypeface(type1);
			
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// GetpicData checks this when it finishes, so a late download is not shown on a row that
		// now shows another position.
		viewHolder.pos = position;
		
		// A reused row could otherwise show the previous row's picture while loading, or after a
		// failure.
		viewHolder.itempic.setVisibility(View.INVISIBLE);		
		
		
		// An empty url means the row has no picture. GONE, unlike INVISIBLE, also frees the space
		// the picture would take.
		if(!this.url.get(position).equals(""))
				{
			
		// For example, x entry "7" gives cacheDir/7.jpg, which is both the cache lookup and the
		// download target.
		final File mypath = new File(this.context.getCacheDir(),
				this.x.get(position) + ".jpg");

		// A cache hit decodes and crops on the UI thread. Cropping happens after reading because
		// the download writes the picture before cropping it.
		if (mypath.exists()) {
			try {
				FileInputStream cached = new FileInputStream(mypath);
				bit = BitmapFactory
						.decodeStream(cached);
				cached.close();
				// Any exception here is swallowed; the picture then stays invisible.
				bit = RoundedImageView.getCroppedBitmap(bit, 150);
				viewHolder.itempic.setVisibility(View.VISIBLE);
				viewHolder.itempic.setImageBitmap(bit);

			} catch (FileNotFoundException e) {
				
			} catch (Exception ex) {
			}	
			
		} else {			
			
			// On a cache miss, every bind starts another task until the file exists.
			new GetpicData(this.url.get(position), viewHolder,
					position, mypath).execute();
			
		}
		
				}else
				{					
					viewHolder.itempic.setVisibility(View.GONE);
					
				}
		
		viewHolder.itemt.setText(this.item.get(position));
		viewHolder.pricet.setText(this.price.get(position));		
		viewHolder.currt.setText(this.curr.get(position));
		viewHolder.other1t.setText(this.other1.get(position));			
		viewHolder.other2t.setText(this.other2.get(position));	
		viewHolder.negot.setText(this.nego.get(position));
		
		
		
		
		// A recycled row is first put back to how it looks when inflated; only "1" and "Unread"
		// then change it.
		viewHolder.pending.setVisibility(View.GONE);
		viewHolder.itemt.setTypeface(type2);
		viewHolder.pricet.setTypeface(type2);
		viewHolder.currt.setTypeface(type1);
		viewHolder.other1t.setTypeface(type1);
		viewHolder.other2t.setTypeface(type1);
		// "0", and any value other than "1" or "Unread", keep the reset look.
		if(!this.pending.get(position).equals("0"))
		{
			
			if(this.pending.get(position).equals("1"))
			{
				viewHolder.pending.setVisibility(View.VISIBLE);
				
			}else if(this.pending.get(position).equals("Unread"))
			{
				
				// negot keeps its regular font even on unread rows.
				viewHolder.itemt.setTypeface(Typeface.DEFAULT_BOLD);
				viewHolder.pricet.setTypeface(Typeface.DEFAULT_BOLD);
				viewHolder.currt.setTypeface(Typeface.DEFAULT_BOLD);
				viewHolder.other1t.setTypeface(Typeface.DEFAULT_BOLD);
				viewHolder.other2t.setTypeface(Typeface.DEFAULT_BOLD);		
			}
			
		}
		
		
		return convertView;
	}	
	

	
	
    /**
     * The background step downloads into bmp and writes the cache file; the UI-thread step shows
     * bmp only if the row still holds the same position.
     */
    private class GetpicData extends AsyncTask<String, Void, String> {
		ViewHolder mHolder;
		
		private int mPosition;

		private Bitmap bmp;
		private URL urlpic;
		private File mypath2;

		/**
		 * An invalid link leaves urlpic null. The background step then throws, deletes the file
		 * and leaves bmp null, so nothing is displayed.
		 */
		public GetpicData(String link, ViewHolder holder, int position, File mypath) {
		

			try {
				this.mypath2 = mypath;
				this.mPosition = position;
				this.mHolder = holder;				
				this.urlpic = new URL(link);
				
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(String args) {

			// only show the picture if the row still belongs to this position
			if (this.mHolder.pos == this.mPosition) {

				// bmp is null after a failed download or decode.
				if (bmp != null) {
							
					this.mHolder.itempic.setVisibility(View.VISIBLE);
					this.mHolder.itempic.setImageBitmap(bmp);
				}

			}

		}

		@Override
		protected String doInBackground(String... params) {
			try {

				
				// The steps are: decode the stream, store it as PNG in the cache, then crop the
				// in-memory copy. A null decode makes compress throw, which runs the catch.
				bmp = BitmapFactory.decodeStream(urlpic.openConnection()
						.getInputStream());
				FileOutputStream fos = new FileOutputStream(mypath2);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
				bmp = RoundedImageView.getCroppedBitmap(bmp, 150);

			} catch (Exception e) {
				// A picture that did not download or decode leaves no cache file behind, so the
				// next bind tries again.
				mypath2.delete();
			}

			return null;

		}

	}

	
	/**
	 * Keeps one row's view lookups so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		
		public ImageView itempic, itempen;
		
		public TextView itemt;
		public TextView pricet;
		
		public TextView currt;
		public TextView other1t;
		public TextView other2t;	
		public TextView negot;
		public TextView pending;
		
		public LinearLayout lays;
		
		//for getting orig pos
		public int pos;

	}

}
