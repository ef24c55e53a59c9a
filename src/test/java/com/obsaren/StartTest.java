package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 without a server, and J2: the intro. */
public class StartTest extends AppTest {

	@Test
	public void withoutServerOrCacheSplashShowsNoConnectionAndOkCloses() throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitUntil(() -> dialog() != null && dialog().isShowing());
		assertTrue(dialogText().contains(app.getString(R.string.noconnect)));
		assertTrue(prefs().getString("deviceid", "").length() > 10);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> splash.isFinishing());
	}

	@Test
	public void introPagesMoveOnTapAndTheLastButtonOpensRecentItems() throws Exception {
		Howto howto = Robolectric.buildActivity(Howto.class).setup().get();
		final ViewPager pager = (ViewPager) howto.findViewById(R.id.pager);
		for (int page = 0; page < 2; page++) {
			View shown = pager.findViewWithTag(page);
			assertEquals(View.GONE, shown.findViewById(R.id.button1).getVisibility());
			shown.performClick();
			final int next = page + 1;
			waitUntil(() -> pager.getCurrentItem() == next && pager.findViewWithTag(next) != null);
		}
		View start = pager.findViewWithTag(2).findViewById(R.id.button1);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();

		assertFalse(prefs().getBoolean("first", true));
		assertTrue(howto.isFinishing());
		Intent search = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		assertEquals(6, search.getIntExtra("wat", 0));
		assertEquals("Recent Items", search.getStringExtra("shopname"));
	}
}
