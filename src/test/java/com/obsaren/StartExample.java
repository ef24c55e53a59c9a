package com.obsaren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do, on Robolectric as the host, against the backend replacement:
 * Splash, the intro on a first run, then Search. Prints the screen shown and saves
 * target/start.png. Run with: mvn -B -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {

	@Test
	public void start() throws Exception {
		Search search = home();
		// Waits for the list to load so the shot shows it, not an empty screen.
		waitUntil(() -> texts(search.getWindow().getDecorView()).contains("Recent Items"));
		show(search);
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// Sizes the view tree to the 480x800 bitmap before drawing, so the shot fills it exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(root));
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
