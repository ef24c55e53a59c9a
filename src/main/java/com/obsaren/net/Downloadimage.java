/*
 * Fetches an image URL into a Bitmap on the calling thread, so the call blocks while it downloads.
 * When opening or reading throws, it falls back to the bundled ic_action_picturel drawable.
 */
package com.obsaren.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsaren.R;

import java.net.URL;

public class Downloadimage {
	/**
	 * Static, so each send overwrites the one Bitmap shared by every instance.
	 */
	public static Bitmap bmp = null;

	public Bitmap send(String url, Context c) {
		try {
			URL urlpic = new URL(url);
			// decodeStream can return null without throwing for undecodable data, and that null is
			// returned as is, not replaced by the fallback.
			bmp = BitmapFactory.decodeStream(urlpic.openConnection()
					.getInputStream());
		} catch (Exception e) {
			bmp = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.ic_action_picturel);
		}
		return bmp;
	}
}
