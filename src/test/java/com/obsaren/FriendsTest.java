/*
 * Covers the friends list, which is built from the phone's contacts, and the Win Airtime invite
 * screen. A fake Contacts provider registered under the contacts authority supplies phone numbers.
 * The app shows registered users among them as groups, with their ads as child rows. Both tests
 * end by stopping the server and checking what the screens still show from cache or as an offline
 * message. The small helpers read text from views that the adapter or the offer fragment produces.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Friends and Win airtime. */
public class FriendsTest extends AppTest {

	@Test
	public void friendsShowsRegisteredContactsWithTheirItemsCachedAndRefreshedByPull() throws Exception {
		JsonObject fiona = seller("772000003", "Fiona");
		String nokia = ad(fiona, 61, "Nokia phone", "50000");
		ad(fiona, 21, "Toyota Corolla", "9000000");
		String landRover = ad(seller("772000005", "Gus"), 21, "Land Rover", "30000000");
		seller("772000004", "Stranger");
		// The fake provider must be registered before sign-up and the friends screen, which query
		// contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		signUp("772000001", "Mary");
		Search search = home();
		// The first time, drawer row 3 asks for confirmation before it opens the list.
		MessagesTest.drawer(search, 3);
		assertTrue(dialogText().contains("Friends List"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Friends_dialog friends = opened(Friends_dialog.class);
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.expandableListView1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The contact numbers have a country prefix and spaces, yet exactly two groups are
		// expected. The seller who is not in the contacts and the unregistered number do not
		// appear.
		waitUntil(() -> adapter.getGroupCount() == 2);
		assertEquals("Fiona/Fiona", text(adapter.getGroupView(0, true, null, list), R.id.searchtextother2));
		assertEquals("2 items", items(adapter));
		// Children come newest first: the second ad added is child 0, and the first ad, priced
		// 50000, is child 1.
		View row = adapter.getChildView(0, 0, false, null, list);
		assertEquals("Toyota Corolla", text(row, R.id.searchtextother2));
		assertEquals("50000 UGX", text(adapter.getChildView(0, 1, true, null, list), R.id.searchtextpart));
		View picture = row.findViewById(R.id.searchimageimage);
		waitUntil(() -> picture.getVisibility() == View.VISIBLE);
		// Deleting the cached picture of the other group's ad forces a download when that row is
		// rebound.
		new File(app.getCacheDir(), "x" + landRover + ".jpg").delete();
		// Passing the earlier row as the convert view checks that a reused row shows the new item
		// and its picture.
		adapter.getChildView(1, 0, true, row, list); // the row reused for Gus's item, whose picture downloads
		assertEquals("Land Rover", text(row, R.id.searchtextother2));
		waitUntil(() -> picture.getVisibility() == View.VISIBLE);

		// Flat position 0 is the first group, and a tap opens that seller's shop with wat 2.
		list.performItemClick(null, 0, 0);
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(2, shop.getIntExtra("wat", 0));
		assertEquals(fiona.get("user_id").getAsInt(), shop.getIntExtra("shopid", 0));
		MessagesTest.say(me(), nokia, "0", "Hello");
		// Flat position 2 is the first group's second child (group at 0, children at 1 and 2),
		// which is the first ad added. It was messaged just before, so rating is allowed.
		list.performItemClick(null, 2, 1);
		Buy buy = opened(Buy.class);
		assertEquals("Nokia phone", ((TextView) buy.findViewById(R.id.textView1)).getText().toString());
		waitUntil(() -> buy.findViewById(R.id.button2).isShown());
		buy.findViewById(R.id.rates).performClick(); // a friend's item is rated like any other
		((RatingBar) dialog().findViewById(R.id.ratingBar1)).setRating(5);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> dialogText().contains(app.getString(R.string.srate)));

		ad(fiona, 61, "Samsung phone", "70000");
		MessagesTest.pull((SwipeRefreshLayout) friends.findViewById(R.id.refresher));
		// A new ad appears after a pull to refresh, and the count goes from 2 to 3.
		waitUntil(() -> items(adapter).equals("3 items"));

		stopServer();
		MessagesTest.drawer(search, 3); // cached now: no dialog
		Friends_dialog again = opened(Friends_dialog.class);
		ExpandableListAdapter cached = ((ExpandableListView) again.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
		// With the server gone, the list comes from the cache. The test waits for the refresh to
		// give up before it reads the count.
		waitUntil(() -> !((SwipeRefreshLayout) again.findViewById(R.id.refresher)).isRefreshing());
		assertEquals("3 items", items(cached));
	}

	@Test
	public void winAirtimeNeedsAnAccountThenShowsTheOfferProgressAndSharesTheLink() throws Exception {
		Search search = home();
		shadowOf(search).clickMenuItem(R.id.action_free);
		// Without an account, the menu entry first leads to Login.
		assertTrue(dialogText().contains("You need to Register"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		opened(Login.class);
		signUp("772000001", "Mary");

		shadowOf(search).clickMenuItem(R.id.action_free);
		View offer = welcome(opened(MainActivity.class));
		waitUntil(() -> offer.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
		assertTrue(texts(offer).contains("INVITE 3 FRIENDS TO \n DOWNLOAD Obsaren\n AND WIN \nAIRTIME\n3 Invites left\nShare your link"));
		// The offer's picture is expected at 240 pixels wide.
		assertEquals(240, MessagesTest.width((ImageView) offer.findViewById(R.id.imageButtonx3))); // the offer's picture
		offer.findViewById(R.id.button1).performClick();
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing attaches a non-empty picture file inside the wrapped ACTION_SEND intent.
		assertTrue(new File(picture.getPath()).length() > 0);

		// a friend installs from the shared link
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		// The link's referrer parameter is reported from another device as an install, which
		// lowers the invites left from 3 to 2.
		call("campaign_data.php?key=&user_id=0&device_id=friend&" + Uri.parse(link).getQueryParameter("referrer"));
		shadowOf(search).clickMenuItem(R.id.action_free);
		View progress = welcome(opened(MainActivity.class));
		waitUntil(() -> texts(progress).contains("2 Invites left\nGood start!"));

		stopServer();
		shadowOf(search).clickMenuItem(R.id.action_free);
		View offline = welcome(opened(MainActivity.class));
		// With the server stopped, the offer page shows the offline message.
		waitUntil(() -> texts(offline).startsWith("No internet Connection"));
	}

	/** The offer page (WelcomeFragment) of the Win Airtime screen once it is shown. */
	private View welcome(MainActivity main) throws Exception {
		// The fragment list is null until the activity has added its pages.
		waitUntil(() -> main.getSupportFragmentManager().getFragments() != null);
		for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
			if (page instanceof WelcomeFragment) {
				return page.getView();
			}
		}
		throw new AssertionError("no offer page");
	}

	/** The item count the first friend's row shows. */
	private static String items(ExpandableListAdapter friends) {
		// The first group's price field holds the item count, such as "2 items".
		return text(friends.getGroupView(0, true, null, null), R.id.searchtextprice);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The phone's contacts: Fiona and Gus, who use the app, and a number nobody registered. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor numbers = new MatrixCursor(new String[] { Phone.NUMBER });
			// Only the phone-number URI gets rows. Any other query returns an empty cursor with
			// the same column.
			if (uri.equals(Phone.CONTENT_URI)) {
				numbers.addRow(new Object[] { "+256 772 000 003" });
				numbers.addRow(new Object[] { "+256 772 000 005" });
				numbers.addRow(new Object[] { "0701 234567" });
			}
			return numbers;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
