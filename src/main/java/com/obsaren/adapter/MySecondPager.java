/*
 * Pages through the pictures at the URLs in image, caching each as "see<position>.jpg" in the
 * external cache and hiding the page's progress bar once its picture shows. With isgallery false,
 * pages are narrow and a tap starts the activity for the action "com.obsaren.Picpreview". With
 * isgallery true, pages take 0.9 of the width and taps do nothing. Each page view is tagged with
 * its Integer position and its image with "<position>x" so downloads can find them.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obsaren.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class MySecondPager extends PagerAdapter {
	ImageView im;
	int pos = 0;
	/**
	 * canrun is cleared when the first uncached page starts GetpicData, and nothing here sets it
	 * back, so only that one task runs per adapter; later uncached pages depend on its loop.
	 */
	boolean canrun = true, isgallery;
	Bitmap bmpfirst;
	private Context mContext;
	public ArrayList<String> image;
	ProgressBar progbar;

	public MySecondPager(Context context, ArrayList<String> image, boolean isgallery) {
		mContext = context;
		this.image = image;
		this.isgallery = isgallery;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.image, null);
		view.setTag(position);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isgallery) {
					Thread openPreview = new Thread() {
						@Override
						public void run() {
							Intent openMain = new Intent("com.obsaren.Picpreview");
							mContext.startActivity(openMain);
						}
					};
					openPreview.start();
				}
			}
		});
		im = (ImageView) view.findViewById(R.id.imageView1);
		progbar = (ProgressBar) view.findViewById(R.id.progressBar1);
		im.setTag(position + "x");
		File mypath = new File(mContext.getExternalCacheDir(), "see" + position + ".jpg");
		if (mypath.exists()) {
			try {
				FileInputStream cached = new FileInputStream(mypath);
				bmpfirst = BitmapFactory.decodeStream(cached);
				cached.close();
				im.setImageBitmap(bmpfirst);
				// The cached picture is shown, so the spinner is hidden at once.
				progbar.setVisibility(View.GONE);
			} catch (IOException e) {
			}
		} else {
			if (canrun) {
				canrun = false;
				new GetpicData(image, container, position).execute();
			}
		}
		container.addView(view);
		return view;
	}

	private class GetpicData extends AsyncTask<String, Object, String> {
		private Bitmap bmp;
		private URL urlpic;

		public GetpicData(ArrayList<String> image, ViewGroup container, int position) {
			image2 = image;
			container2 = container;
			position2 = position;
		}

		ArrayList<String> image2;
		ViewGroup container2;
		int position2;

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			try {
				((ImageView) ((container2.findViewWithTag(values[0])).findViewWithTag(values[0] + "x"))).setImageBitmap((Bitmap) values[1]);
				// Hides that page's spinner; if the page is not attached, the lookup returns null
				// and the catch drops the update.
				container2.findViewWithTag(values[0]).findViewById(R.id.progressBar1).setVisibility(View.GONE);
			} catch (Exception e) {

			}
		}

		// Downloads consecutive images starting at position2 and caches each one
		@Override
		protected String doInBackground(String... params) {
			// The loop runs image2.size() times from position2, so with 4 images starting at 1 it
			// fetches 1, 2 and 3, then index 4 throws and is caught; pictures before position2 are
			// not fetched by this task.
			for (int i = 0; i < image2.size(); i++) {
				try {
					urlpic = new URL(image2.get(position2));
					File mypathx = new File(mContext.getExternalCacheDir(), "see" + position2 + ".jpg");
					bmp = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
					// Published before writing, so the page updates without waiting for the file.
					publishProgress(position2, bmp);
					FileOutputStream fos = new FileOutputStream(mypathx);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
				}
				// Advanced outside the try, so a failure moves on to the next position.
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
		return image.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public float getPageWidth(int position) {
		int orient = this.mContext.getResources().getConfiguration().orientation;
		float number = 0.2f;
		switch (orient) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (!isgallery) {
				number = 0.2f;
			} else {
				// Gallery pages take 0.9 of the width in either orientation.
				number = 0.9f;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (!isgallery) {
				number = 0.4f;
			} else {
				number = 0.9f;
			}
			break;

		}
		return number;
	}
}
