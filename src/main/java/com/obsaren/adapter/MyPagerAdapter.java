/*
 * Shows item cards in a pager from parallel lists indexed by page position, with each picture
 * cached as "<position>.jpg" in the app cache directory. A page whose file is missing starts
 * GetpicData only when canrun shows no other download running. That task fetches
 * size.get(position) pictures in a row and hands each to onProgressUpdate, which finds the page by
 * its Integer tag and the image by its "<position>x" tag, then saves the file. Instantiating the
 * last page sets Shared.canload.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsaren.R;
import com.obsaren.net.Shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class MyPagerAdapter extends PagerAdapter {
	ImageView im;
	TextView iname, iprice, icurr, iposter, rel;
	int pos = 0;
	/**
	 * False while a GetpicData task runs, and onPostExecute sets it back, so at most one batch
	 * downloads at a time and pages built meanwhile rely on that batch.
	 */
	boolean canrun = true;
	Bitmap bmpfirst;
	private Context mContext;
	public ArrayList<String> name, price, curr, poster, rela, image;
	ArrayList<Integer> size;

	public MyPagerAdapter(Context context, ArrayList<String> name, ArrayList<String> price, ArrayList<String> curr, ArrayList<String> poster, ArrayList<String> rela, ArrayList<String> image, ArrayList<Integer> size) {
		mContext = context;
		this.name = name;
		this.price = price;
		this.curr = curr;
		this.poster = poster;
		this.rela = rela;
		this.image = image;
		this.size = size;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.recent_lay, null);
		// This Integer tag and the String tag on the image let onProgressUpdate find the page
		// later; for page 3 they are 3 and "3x".
		view.setTag(position);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		im = (ImageView) view.findViewById(R.id.imageView1);
		im.setTag(position + "x");
		iname = (TextView) view.findViewById(R.id.textView1);
		iprice = (TextView) view.findViewById(R.id.textView2);
		icurr = (TextView) view.findViewById(R.id.textView4);
		iposter = (TextView) view.findViewById(R.id.textView3);
		rel = (TextView) view.findViewById(R.id.textView5);
		iname.setText(name.get(position));
		iprice.setText(price.get(position));
		icurr.setText(curr.get(position));
		iposter.setText(poster.get(position));
		rel.setText(rela.get(position));
		if (name.size() - 1 == position) {
			Shared.canload = true;
		}
		File mypath = new File(mContext.getCacheDir(), position + ".jpg");
		if (mypath.exists()) {
			try {
				FileInputStream cached = new FileInputStream(mypath);
				bmpfirst = BitmapFactory.decodeStream(cached);
				cached.close();
				im.setImageBitmap(bmpfirst);
			} catch (IOException e) {
			}
		} else {
			if (canrun) {
				canrun = false;
				// size.get(position) is how many pictures the task fetches from this position
				// onward.
				new GetpicData(image, container, size.get(position), position).execute();
			}
		}
		container.addView(view);
		return view;
	}

	private class GetpicData extends AsyncTask<String, Object, String> {
		private Bitmap bmp;
		private URL urlpic;

		public GetpicData(ArrayList<String> image, ViewGroup container, int size, int position) {
			image2 = image;
			container2 = container;
			size2 = size;
			position2 = position;
		}

		ArrayList<String> image2;
		ViewGroup container2;
		int size2, position2;

		@Override
		protected void onPostExecute(String result) {
			canrun = true;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// values[0] is the Integer page position; if that page is not attached,
			// findViewWithTag returns null and the catch drops the update, though doInBackground
			// still writes the file.
			try {
				((ImageView) ((container2.findViewWithTag(values[0])).findViewWithTag(values[0] + "x"))).setImageBitmap((Bitmap) values[1]);
			} catch (Exception e) {

			}
		}

		// Downloads size2 consecutive images starting at position2 and caches each one
		@Override
		protected String doInBackground(String... params) {
			// E.g. size2 3 and position2 5 fetch pictures 5, 6 and 7 into 5.jpg, 6.jpg and 7.jpg;
			// an index past the image list throws and is caught.
			for (int i = 0; i < size2; i++) {
				try {
					urlpic = new URL(image2.get(position2));
					File mypathx = new File(mContext.getCacheDir(), position2 + ".jpg");
					bmp = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
					// The picture is published before it is written, so the page updates without
					// waiting for the file.
					publishProgress(position2, bmp);
					FileOutputStream fos = new FileOutputStream(mypathx);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
				}
				// Incremented outside the try, so a failed picture still advances to the next
				// position.
				position2++;
			}
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return name.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public float getPageWidth(int position) {
		// Orientation values other than these two keep the default 0.2.
		int orient = this.mContext.getResources().getConfiguration().orientation;
		float number = 0.2f;
		switch (orient) {
		case Configuration.ORIENTATION_LANDSCAPE:
			number = 0.2f;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			number = 0.4f;
			break;

		}
		return number;
	}
}
