/*
 * Exercises paying for an ad, deleting one's own ad and rating a seller, all on the Buy screen.
 * Each check looks at the dialogs shown and also at the server's state through direct calls.
 * postJob posts an ad through the SellTest helpers and ends on a Buy activity. Each payment choice
 * is then a click on an item in the next dialog. press clicks a dialog button and idles the main
 * looper, so the button's handler has finished before the next assertion. balance and live read
 * the server's side, which is compared with the adsleft preference the app keeps.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Paying for an ad, deleting one's own ad and rating a seller, all on Buy. */
public class BuyTest extends AppTest {

	@Test
	public void creditsBoughtAndPaidForPublishTheAd() throws Exception {
		Search search = home();
		int user = signUp("772200100", "Carol");
		Buy buy = postJob(search, "Cashier");
		assertTrue(dialogText().contains("You Have 0 Credits Left"));
		// The first entry spends a credit, and with none left the dialog says so. Its positive
		// button closes Buy.
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(dialogText().contains("You Now Have No Ads Credits"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(buy.isFinishing());

		// A package bought with mobile money is only requested: nothing is credited yet.
		Buy again = reopen(buy);
		// The second entry asks for a package and the first package is chosen. Payment is only
		// awaited, so the server balance stays 0.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(dialog()).clickOnItem(0);
		waitUntil(() -> dialogText().contains(app.getString(R.string.waitformobile)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertEquals(0, balance());

		server.markPaid(user);
		// After the server marks the payment, starting Splash brings the new count of 5 into the
		// adsleft preference.
		Robolectric.buildActivity(Splash.class).setup();
		waitUntil(() -> prefs().getInt("adsleft", 0) == 5);
		Buy paying = reopen(buy);
		assertTrue(dialogText().contains("You Have 5 Credits Left"));
		assertFalse(live().contains("Cashier"));
		// Spending a credit drops both the preference and the server balance from 5 to 4, and only
		// then is the ad live.
		shadowOf(dialog()).clickOnItem(0);
		waitUntil(() -> dialogText().contains("You Now Have 4  Credits"));
		assertEquals(4, prefs().getInt("adsleft", 0));
		assertEquals(4, balance());
		assertTrue(live().contains("Cashier"));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(paying.isFinishing());
	}

	@Test
	public void sharingToANewNumberPublishesTheAdAndAUsedNumberIsRefused() throws Exception {
		Search search = home();
		signUp("772200200", "Dora");
		Buy buy = postJob(search, "Waiter");
		// The waiting dialog is cancelled so that button4 can show the payment choices again, this
		// time to pay by sharing.
		shadowOf(dialog()).clickOnItem(1); // a package asked for, then left for sharing
		shadowOf(dialog()).clickOnItem(0);
		waitUntil(() -> dialogText().contains(app.getString(R.string.waitformobile)));
		dialog().cancel();
		buy.findViewById(R.id.button4).performClick();
		// A short number is refused with the fnumber message, and the ad is not published.
		share("12345");
		assertTrue(dialogText().contains(app.getString(R.string.fnumber)));
		press(AlertDialog.BUTTON_POSITIVE);
		share("772255555");
		waitUntil(() -> dialogText().contains("Your Ad Will Be Available Shortly"));
		assertTrue(live().contains("Waiter"));
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming the accepted share starts a chooser to send the invite and closes Buy.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(buy.isFinishing());

		postJob(search, "Cook");
		// The same number can share only once. A second ad through it gets the "already" message
		// and stays unpublished.
		share("772255555");
		waitUntil(() -> dialogText().contains(app.getString(R.string.already)));
		assertFalse(live().contains("Cook"));
	}

	@Test
	public void theSellerDeletesTheAdFromMyShopAndTheListReloads() throws Exception {
		Search search = home();
		signUp("772200300", "Eric");
		postJob(search, "Guard").finish();
		((ViewGroup) search.findViewById(R.id.linlay1)).getChildAt(1).performClick();
		ActivityController<Search> shop = Robolectric.buildActivity(Search.class, shadowOf(app).getNextStartedActivity()).setup();
		ListView list = (ListView) terms(shop.get()).findViewById(R.id.listView1);
		waitUntil(() -> texts(list).contains("Guard"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Buy buy = opened(Buy.class);
		TextView button = (TextView) buy.findViewById(R.id.button1);
		// The button turns into the delete action only after the item has loaded and the viewer is
		// known to be its seller.
		waitUntil(() -> button.isShown() && button.getText().equals(app.getString(R.string.delpost)));
		button.performClick();
		assertTrue(dialogText().contains(app.getString(R.string.udelete)));
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> dialogText().contains(app.getString(R.string.hasdel)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(buy.isFinishing());
		// The server's list of the user's items is now an empty string.
		assertEquals("", call(as(me(), "my_items.php") + "&shop_id=" + prefs().getInt("user_id", 0) + "&start=0&stop=10"));

		// Pausing and resuming makes the shop reload, so the deleted ad disappears.
		shop.pause().resume();
		waitUntil(() -> !texts(list).contains("Guard"));
	}

	@Test
	public void aBuyerRatesTheSellerOnceTheyHaveMessaged() throws Exception {
		JsonObject seller = seller("772300100", "Faith");
		String item = ad(seller, 61, "Samsung A10", "300000");
		Search search = home();
		signUp("772300200", "Gad");
		ListView list = (ListView) terms(search).findViewById(R.id.listView1);
		waitUntil(() -> texts(list).contains("Samsung A10"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// peek leaves the intent in place for opened, and the same intent is kept to rebuild Buy
		// twice later.
		Intent page = shadowOf(app).peekNextStartedActivity();
		Buy buy = opened(Buy.class);
		waitUntil(() -> buy.findViewById(R.id.textView5).isShown());
		buy.findViewById(R.id.rates).performClick();
		// A buyer who has not messaged the seller is refused with a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You Can Not Rate"));

		call(as(me(), "msg_new.php") + "&item_id=" + item + "&msg=" + enc("Is it still available?") + "&thread_id=0");
		// After a message is sent, a fresh Buy from the same intent shows button2 and lets the
		// rating dialog open.
		Buy contacted = Robolectric.buildActivity(Buy.class, page).setup().get();
		waitUntil(() -> contacted.findViewById(R.id.button2).isShown());
		contacted.findViewById(R.id.rates).performClick();
		((RatingBar) dialog().findViewById(R.id.ratingBar1)).setRating(4);
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> dialogText().contains(app.getString(R.string.srate)));
		assertEquals(4f, ((RatingBar) contacted.findViewById(R.id.ratingBar1)).getRating(), 0f);

		// Another buyer's 2 makes the seller's average 3, which the item's page then shows.
		JsonObject other = seller("772300300", "Hope");
		// A rating of 2 from another user makes the seller's average (4 + 2) / 2 = 3.
		assertEquals("OK", call(as(other, "rate.php") + "&pk_i_id=" + item + "&rating=2&shop_id=" + seller.get("user_id")));
		Buy later = Robolectric.buildActivity(Buy.class, page).setup().get();
		waitUntil(() -> ((RatingBar) later.findViewById(R.id.ratingBar1)).getRating() == 3f);
	}

	/** Posts a "Jobs" ad (no pictures needed) through Sell2; the app then opens Buy on it. */
	private Buy postJob(Search search, String title) throws Exception {
		Sell2 sell = SellTest.postButton(this, search);
		SellTest.fill(this, sell, "Jobs", "Full Time", title, title + " wanted in Kampala");
		sell.findViewById(R.id.button1).performClick();
		return awaited(Buy.class);
	}

	/** The ad's page opened again, as from the seller's shop. */
	private Buy reopen(Buy buy) {
		// A new activity from the same intent loads the item again from the server, while the old
		// activity stays as it was.
		return Robolectric.buildActivity(Buy.class, buy.getIntent()).setup().get();
	}

	/** A button of the latest dialog; its handler runs on the main looper. */
	private void press(int button) {
		dialog().getButton(button).performClick();
		// Button handlers post work to the main looper, and idling it runs that work before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks "share" in the payment list and enters the number. */
	private void share(String number) {
		// The third entry, at index 2, is the share option. The number goes into its dialog's
		// field.
		shadowOf(dialog()).clickOnItem(2);
		((EditText) dialog().findViewById(R.id.EditText1)).setText(number);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The list page of Search (its other page has a list of its own). */
	private static View terms(Search search) {
		// Returns the view of the first SearchTerms fragment, or null when there is none.
		for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SearchTerms) {
				return fragment.getView();
			}
		}
		return null;
	}

	private int balance() throws Exception {
		// Reads ads_left from the server's JSON balance reply.
		return JsonParser.parseString(call(as(me(), "check_balance.php"))).getAsJsonObject().get("ads_left").getAsInt();
	}

	/** The public list of live ads. */
	private static String live() throws Exception {
		// Only the first ten live ads are read.
		return call("recent_items.php?key=&start=0&stop=10&device_id=t");
	}
}
