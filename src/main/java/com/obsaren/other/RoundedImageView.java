package com.obsaren.other;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for list and chat pictures: rounded corners and a round crop.
 */
public class RoundedImageView {

	/** Returns a copy of the bitmap with its corners rounded. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is an eighth of the shorter side: 80x120 gives 10 px.
		float corner = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		// The shape is drawn first so that the SRC_IN pass has a destination to clip to.
		canvas.drawRoundRect(new RectF(rect), corner, corner, paint);
		// Only the pixels inside the rounded shape are kept.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Returns the bitmap scaled to radius x radius and cut to a circle. */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
		// radius is the side of the square output, and the circle's radius is half of it: 96 gives
		// a 96x96 bitmap with a 48 px circle. A non-square source is stretched to fill the square.
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(radius / 2f, radius / 2f, radius / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, radius, radius), paint);
		return output;
	}
}
