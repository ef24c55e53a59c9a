package com.obsaren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		Robolectric.buildActivity(Splash.class).setup();
		waitUntil(() -> org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null);
		opened(Search.class);
		Howto howto = opened(Howto.class);
		ViewPager pager = (ViewPager) howto.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		waitUntil(() -> pager.findViewWithTag(2) != null);
		pager.findViewWithTag(2).findViewById(R.id.button1).performClick();
		Search search = opened(Search.class);
		waitUntil(() -> texts(search.getWindow().getDecorView()).contains("Recent Items"));
		show(search);
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(root));
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
