/*
 * Drives the Search screen's two pager fragments and its menu against the test server, and asserts
 * what the list adapters show. Each test first seeds server state, such as sellers, ads and
 * contact calls. It then opens the home Search activity and finds a fragment by its type with
 * page. Lists load asynchronously, so every check polls with waitUntil rather than reading the
 * adapter at once. Other test classes reuse the static helpers page, titles and click.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obsaren.adapter.Searchlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Recent items, popular items, browse by category, text search and sort, advanced search. */
public class BrowseTest extends AppTest {

	@Test
	public void recentItemsShowNothingFoundThenPageByTenAndRefresh() throws Exception {
		// The recent list starts empty, so the test first waits for its "nothing found" view
		// before it adds any ads.
		SearchTerms recent = page(home(), SearchTerms.class);
		waitUntil(() -> recent.nope.getVisibility() == View.VISIBLE);
		assertEquals(0, recent.adapter.getCount());

		JsonObject seller = seller("772000001", "Ann");
		// Twelve ads priced 1000 to 12000 are added in order, so the newest, Car 12, must come
		// first on the list.
		for (int i = 1; i <= 12; i++) {
			ad(seller, 21, "Car " + i, "" + i * 1000);
		}
		// Pulling to refresh reloads from the server, because the list loaded before these ads
		// existed.
		MessagesTest.pull(recent.refresher);
		// A page holds ten rows. With twelve ads, the load button stays visible because more rows
		// remain.
		waitUntil(() -> recent.adapter.getCount() == 10);
		assertEquals("Car 12", recent.adapter.getItem(0));
		assertEquals(View.GONE, recent.nope.getVisibility());
		assertEquals(View.VISIBLE, recent.load.getVisibility());

		recent.load.performClick();
		// Loading more appends the two oldest, Car 2 then Car 1, at positions 10 and 11. The
		// button then hides because none are left.
		waitUntil(() -> recent.adapter.getCount() == 12);
		assertEquals(Arrays.asList("Car 2", "Car 1"), titles(recent.adapter).subList(10, 12));
		assertEquals(View.GONE, recent.load.getVisibility());

		ad(seller, 21, "Car 13", "500");
		MessagesTest.pull(recent.refresher);
		// A refresh restarts from the first page instead of appending. The count returns to ten
		// and the thirteenth ad is on top.
		waitUntil(() -> recent.adapter.getCount() == 10 && recent.adapter.getItem(0).equals("Car 13"));
	}

	@Test
	public void popularItemsRankByContactsPageAndOpenTheItem() throws Exception {
		JsonObject seller = seller("772000002", "Bob");
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i <= 11; i++) {
			ids.add(ad(seller, 61, "Phone " + i, "100"));
		}
		// The fifth ad (index 4) is contacted three times and the second ad once. Popularity
		// therefore ranks them first and second, and the uncontacted ads follow newest first, so
		// Phone 11 is third.
		for (int n = 0; n < 3; n++) {
			call("contact_seller.php?key=&user_id=0&device_id=t&item_id=" + ids.get(4));
		}
		call("contact_seller.php?key=&user_id=0&device_id=t&item_id=" + ids.get(1));
		SearchSpon popular = page(home(), SearchSpon.class);
		waitUntil(() -> popular.adapter.getCount() == 10);
		assertEquals(Arrays.asList("Phone 5", "Phone 2", "Phone 11"), titles(popular.adapter).subList(0, 3));
		popular.load.performClick();
		waitUntil(() -> popular.adapter.getCount() == 11);
		// The oldest uncontacted ad, Phone 1, is the last of eleven and only arrives with the
		// second page.
		assertEquals("Phone 1", popular.adapter.getItem(10));
		assertEquals(View.GONE, popular.load.getVisibility());

		click(popular.searchlist, 10);
		Buy buy = opened(Buy.class);
		assertEquals("Phone 1", ((TextView) buy.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void drawerCategoryListsItsSubCategoriesAndOneOpensItsItems() throws Exception {
		JsonObject seller = seller("772000003", "Cy");
		ad(seller, 21, "Toyota", "9000");
		ad(seller, 22, "Boda", "3000");
		ad(seller, 61, "Nokia", "50");
		SearchTerms terms = page(home(), SearchTerms.class);
		Spinner categories = (Spinner) terms.header.findViewById(R.id.spinner1);
		// Choosing the second category fills mPlanetTitles with that category's sub-categories
		// asynchronously, so the test waits for one of them.
		categories.setSelection(1);
		waitUntil(() -> terms.mPlanetTitles.contains("Motorcycles"));
		assertEquals(Arrays.asList("Cars", "Motorcycles", "Spare Parts"), terms.mPlanetTitles);
		ImageView icon = (ImageView) categories.getSelectedView().findViewById(R.id.imageView1);
		// Robolectric's shadow records the resource each drawable was built from, so the icon and
		// its tile background can be checked by id.
		assertEquals(R.drawable.vehicles, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.tilegreen, shadowOf(icon.getBackground()).getCreatedFromResId());

		ListView drawer = (ListView) terms.getView().findViewById(R.id.left_drawer);
		click(drawer, 0); // the header and the footer open nothing
		// The drawer rows are the header at 0, the three sub-categories at 1 to 3 and the footer
		// at 4. Position 2 is therefore the second sub-category.
		click(drawer, 4);
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		click(drawer, 2);
		Search opened = opened(Search.class);
		// The opened Search gets wat 1, and only the ad in that sub-category (22) is listed.
		assertEquals(1, opened.getIntent().getIntExtra("wat", 0));
		SearchTerms motorcycles = page(opened, SearchTerms.class);
		waitUntil(() -> motorcycles.adapter.getCount() > 0);
		assertEquals(Arrays.asList("Boda"), titles(motorcycles.adapter));
	}

	@Test
	public void searchViewOpensMatchesShortTermToastsAndSortReorders() throws Exception {
		JsonObject seller = seller("772000004", "Di");
		ad(seller, 21, "Red car", "300");
		ad(seller, 21, "Blue car", "100");
		ad(seller, 61, "Phone", "50");
		ad(seller, 21, "Green car", "200");
		Search home = home();
		SearchView searchView = searchView(home);
		// A two-letter query is refused with a toast and starts no activity.
		searchView.setQuery("ca", true);
		assertEquals("Search term is too short", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		// The match ignores case, so "CAR" finds the three car ads and not the phone. Results come
		// newest first.
		searchView.setQuery("CAR", true);
		Search found = opened(Search.class);
		SearchTerms terms = page(found, SearchTerms.class);
		waitUntil(() -> terms.adapter.getCount() == 3);
		assertEquals(Arrays.asList("Green car", "Blue car", "Red car"), titles(terms.adapter));
		assertTrue(menu(found).findItem(R.id.overflow2).isVisible());

		// Each sort option reloads the list: oldest first, newest first, highest price (300, 200,
		// 100), then lowest price.
		sortBy(found, terms, R.id.action_date0, "Red car", "Blue car", "Green car");
		sortBy(found, terms, R.id.action_daten, "Green car", "Blue car", "Red car");
		sortBy(found, terms, R.id.action_priceh, "Red car", "Green car", "Blue car");
		sortBy(found, terms, R.id.action_pricel, "Blue car", "Green car", "Red car");
	}

	@Test
	public void advancedSearchFromDrawerAndSearchButtonFindsOnlyMatchingItems() throws Exception {
		JsonObject seller = seller("772000005", "Eve");
		ad(seller, 21, "Black car", "100");
		ad(seller, 22, "Black motorcycle", "100");
		ad(seller, 61, "Black phone", "100");
		Search home = home();
		SearchTerms terms = page(home, SearchTerms.class);
		terms.adsearch.performClick();
		// getNextStartedActivity removes this first intent, so the next activity the test picks up
		// comes from the search view's button.
		assertEquals(AdvancedSearch.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		searchView(home).findViewById(R.id.imagebutton1).performClick();
		AdvancedSearch advanced = opened(AdvancedSearch.class);

		((EditText) advanced.findViewById(R.id.editText1)).setText("black");
		((Spinner) advanced.findViewById(R.id.spinner1)).setSelection(1);
		Spinner subs = (Spinner) advanced.findViewById(R.id.spinner2);
		// The second spinner fills only after a category is chosen, with that category's three
		// sub-categories.
		waitUntil(() -> subs.getCount() == 3);
		subs.setSelection(1);
		advanced.findViewById(R.id.button1).performClick();
		SearchTerms found = page(opened(Search.class), SearchTerms.class);
		waitUntil(() -> found.adapter.getCount() > 0);
		// Only the ad that matches both the text and the chosen sub-category is found.
		assertEquals(Arrays.asList("Black motorcycle"), titles(found.adapter));
	}

	private void sortBy(Search search, SearchTerms terms, int item, String... order) throws Exception {
		// A sort starts a reload. The test waits until refreshing stops and the row count matches
		// before it compares the order.
		shadowOf(search).clickMenuItem(item);
		waitUntil(() -> !terms.refresher.isRefreshing() && terms.adapter.getCount() == order.length);
		assertEquals(Arrays.asList(order), titles(terms.adapter));
	}

	private Menu menu(Search search) throws Exception {
		// The options menu is not ready as soon as the activity starts, so the test waits for it.
		waitUntil(() -> shadowOf(search).getOptionsMenu() != null);
		return shadowOf(search).getOptionsMenu();
	}

	private SearchView searchView(Search search) throws Exception {
		return (SearchView) MenuItemCompat.getActionView(menu(search).findItem(R.id.action_search));
	}

	/** The fragment of that type on the Search pager (SearchTerms is page 0, SearchSpon page 1). */
	static <T extends Fragment> T page(Search search, Class<T> type) {
		// Returns the first fragment of the requested type. A missing one fails with an
		// AssertionError that names the type, so the failure is clear.
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static List<String> titles(Searchlist adapter) {
		// Copies the adapter's item list, so the result does not change when the adapter reloads.
		return new ArrayList<String>(adapter.item);
	}

	static void click(ListView list, int position) {
		// Builds a row view for that position and clicks it, passing the position as the row id
		// too, which the list's click listener receives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
