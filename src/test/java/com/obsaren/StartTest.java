/*
 * Checks the app's start. With the server, Splash caches the category list and a last-run time in
 * preferences and starts Search on Recent Items, then opens Search again from that cache once the
 * server is stopped. With neither server nor cache, Splash shows the no-connection dialog, whose
 * OK closes it. The intro pager moves on tap and its last page's button opens Search.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.Gson;
import com.obsaren.json.CatJson;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start with and without the server, and the intro. */
public class StartTest extends AppTest {

	@Test
	public void splashCachesTheCategoriesAndReusesThemWithinADay() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		// Splash starts Search asynchronously, so the test waits for a started intent before
		// reading it.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		assertEquals("Recent Items", search.getStringExtra("shopname"));
		CatJson cached = new Gson().fromJson(prefs().getString("json", ""), CatJson.class);
		// Index 7 of the cached categories is Jobs.
		assertEquals("Jobs", cached.categories.get(7).cat_name);
		assertTrue(prefs().getLong("lastTimeRan", 0) > 0);

		stopServer();
		// Within a day the cache opens Search at once, without asking the server.
		Robolectric.buildActivity(Splash.class).setup();
		assertEquals(Search.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutServerOrCacheSplashShowsNoConnectionAndOkCloses() throws Exception {
		stopServer();
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The dialog appears only after the failed request, hence the wait.
		waitUntil(() -> dialog() != null && dialog().isShowing());
		assertTrue(dialogText().contains(app.getString(R.string.noconnect)));
		// A device id longer than ten characters is stored even though the server could not be
		// reached.
		assertTrue(prefs().getString("deviceid", "").length() > 10);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> splash.isFinishing());
	}

	@Test
	public void introPagesMoveOnTapAndTheLastButtonOpensRecentItems() throws Exception {
		Howto howto = Robolectric.buildActivity(Howto.class).setup().get();
		final ViewPager pager = (ViewPager) howto.findViewById(R.id.pager);
		for (int page = 0; page < 2; page++) {
			// Each page's view is tagged with its index; button1 stays hidden on pages 0 and 1.
			View shown = pager.findViewWithTag(page);
			assertEquals(View.GONE, shown.findViewById(R.id.button1).getVisibility());
			shown.performClick();
			final int next = page + 1;
			// Both the current item and the next page's view must be ready before it is read on
			// the next pass.
			waitUntil(() -> pager.getCurrentItem() == next && pager.findViewWithTag(next) != null);
		}
		View start = pager.findViewWithTag(2).findViewById(R.id.button1);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();

		// Finishing the intro clears the "first" flag.
		assertFalse(prefs().getBoolean("first", true));
		assertTrue(howto.isFinishing());
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(Search.class.getName(), search.getComponent().getClassName());
		// Search is opened with the extra "wat" set to 6 and the Recent Items shop name.
		assertEquals(6, search.getIntExtra("wat", 0));
		assertEquals("Recent Items", search.getStringExtra("shopname"));
	}
}
