/*
 * Checks what Buy shows for one ad and where its buttons lead, and checks the full-screen picture
 * preview. threePictureAd creates an ad through the server's own calls with three solid-colour
 * pictures. The test can then compare the centre pixel of each picture shown in the pager with the
 * colour that was uploaded. Actions are checked from the next started intent rather than by
 * running the target screens. contact opens the Contact Seller popup and clicks an entry by its
 * label.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Item details in Buy and the picture preview. */
public class ItemTest extends AppTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void buyShowsTheDetailsAndContactSellerCallsMessagesBrowsesAndShares() throws Exception {
		JsonObject seller = seller("772000011", "Fay");
		String id = threePictureAd(seller);
		call(as(seller("772000012", "Gus"), "rate.php") + "&pk_i_id=" + id + "&rating=4&shop_id=" + seller.get("user_id"));
		signUp("772000013", "Hal");
		Buy buy = firstRecentItem();
		// The fields are joined with newlines: title, price, currency, seller name and
		// description.
		assertEquals("Audi A4\n25000\nUGX\nFay\nClean Audi A4", texts(buy, R.id.textView1, R.id.textView4, R.id.textView8,
				R.id.textView7, R.id.textView3));
		// Page views are tagged with their Integer index, so tag 2 means the third page exists.
		waitUntil(() -> buy.lincat.isShown() && buy.mViewPager.findViewWithTag(2) != null); // the pictures' download runs
		// The download thread writes the pictures outside the main looper. Polling the file for
		// the last picture, then idling, delivers the results.
		while (!new File(buy.getExternalCacheDir(), "see2.jpg").exists()) {
			Thread.sleep(20); // the main looper waits until all three are in
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (int page = 0; page < 3; page++) {
			// Each page's ImageView is tagged with its index followed by "x".
			Bitmap shown = ((BitmapDrawable) ((ImageView) buy.mViewPager.findViewWithTag(page + "x")).getDrawable()).getBitmap();
			int colour = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
			// Shifts 0, 8 and 16 compare blue, green and red in turn, within 12 for compression
			// error. For example, 0x4CAF50 >> 8 & 0xFF gives green 175.
			for (int shift = 0; shift < 24; shift += 8) {
				assertEquals(COLOURS[page] >> shift & 0xFF, colour >> shift & 0xFF, 12);
			}
			assertEquals(View.GONE, buy.mViewPager.findViewWithTag(page).findViewById(R.id.progressBar1).getVisibility());
		}
		assertEquals("Vehicles\nCars\nKawempe, KAMPALA", texts(buy, R.id.textViewnew1, R.id.textViewnew2, R.id.textViewloc));
		assertEquals(app.getResources().getColor(R.color.green), buy.subcateg.getCurrentTextColor());
		// The one rating of 4 from another user is the average shown.
		assertEquals(4f, buy.rates.getRating(), 0.01);
		assertEquals(3, buy.mPagerAdapter.getCount());
		assertTrue(shadowOf(buy).getOptionsMenu().findItem(R.id.overflow).isVisible());
		contact(buy, "Call");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent uses the seller's registered number with 256 in front.
		assertEquals(Uri.parse("tel:256772000011"), dial.getData());
		contact(buy, "Send message");
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(id, chat.getStringExtra("itemid"));
		// Thread "0" means no conversation exists yet for this buyer.
		assertEquals("0", chat.getStringExtra("threadid"));
		assertEquals(seller.get("user_id").getAsInt(), chat.getIntExtra("sellerid", 0));

		buy.lin2.performClick();
		Intent shop = shadowOf(app).getNextStartedActivity();
		// The seller's row opens the shop with wat 2, and the category row opens that listing with
		// wat 1.
		assertEquals(2, shop.getIntExtra("wat", 0));
		assertEquals(seller.get("user_id").getAsInt(), shop.getIntExtra("shopid", 0));
		buy.lincat.performClick();
		Intent cars = shadowOf(app).getNextStartedActivity();
		assertEquals(1, cars.getIntExtra("wat", 0));
		assertEquals(21, cars.getIntExtra("subcatid", 0));
		assertEquals(1, cars.getIntExtra("category", 0));
		buy.share.performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Audi A4 at 25000 UGX http://"));
		// Shared text is "title at price currency" followed by a link. The attached picture is the
		// first one cached.
		assertEquals(Uri.fromFile(new File(buy.getExternalCacheDir(), "see0.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withoutAccountContactOpensLoginAndAPrivateNumberGivesTheDialog() throws Exception {
		JsonObject seller = seller("772000021", "Ivy");
		ad(seller, 61, "Nokia", "50");
		// Logging in again with show_no=false makes the seller's number private.
		call("login.php?phone_no=256772000021&show_no=false&gcm_id=&device_id=t");
		Buy buy = firstRecentItem();
		waitUntil(() -> buy.buyer.isShown());
		contact(buy, "Call");
		// Without an account, both contact options send the user to Login.
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		contact(buy, "Send message");
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		signUp("772000022", "Jon");
		contact(buy, "Call");
		assertTrue(dialogText().contains("This User's Number Is Private"));
		// Drains every started intent, so no dial can hide behind another one.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertNotEquals(Intent.ACTION_DIAL, started.getAction());
		}
	}

	@Test
	public void tappingAPictureOpensThePreviewOfTheItemsPictures() throws Exception {
		threePictureAd(seller("772000031", "Kim"));
		Buy buy = firstRecentItem();
		waitUntil(() -> buy.mPagerAdapter.getCount() == 3 && buy.mViewPager.findViewWithTag(0) != null);
		buy.mViewPager.findViewWithTag(0).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Picpreview preview = opened(Picpreview.class);
		ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// The preview loads each page's picture lazily, so the test waits for the second page's
		// drawable after switching to it.
		waitUntil(() -> pager.findViewWithTag("1x") != null && ((ImageView) pager.findViewWithTag("1x")).getDrawable() != null);
	}

	/** Opens Buy on the first Recent Items row, as a tap does. */
	private Buy firstRecentItem() throws Exception {
		SearchTerms recent = BrowseTest.page(home(), SearchTerms.class);
		// The list loads asynchronously, so the test waits for a row before tapping it.
		waitUntil(() -> recent.adapter.getCount() > 0);
		BrowseTest.click(recent.searchlist, 0);
		return opened(Buy.class);
	}

	/** Contact Seller, then that entry of the overflow it opens. */
	private void contact(Buy buy, String entry) {
		buy.buyer.performClick();
		// The Contact Seller button opens a popup window whose content is a ListView of options.
		ListView options = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			// Entries are matched by the adapter item's text. A missing label fails with an
			// AssertionError that names it.
			if (options.getAdapter().getItem(i).toString().equals(entry)) {
				BrowseTest.click(options, i);
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	private static String texts(Buy buy, int... ids) {
		StringBuilder all = new StringBuilder();
		for (int id : ids) {
			// A newline goes only between entries, never before the first.
			all.append(all.length() == 0 ? "" : "\n").append(((TextView) buy.findViewById(id)).getText());
		}
		return all.toString();
	}

	/** Leaf, plum and tomato: the colours of the ad's three pictures. */
	private static final int[] COLOURS = {0x4CAF50, 0x8E4585, 0xFF6347};

	/** A live ad in Cars with a picture in each of the three colours, through the server's own calls; returns its id. */
	private String threePictureAd(JsonObject seller) throws Exception {
		// The body is form-encoded, so "+" stands for a space.
		String form = "sub_cat_id=21&title=Audi+A4&desc=Clean+Audi+A4&price=25000&bargain=true";
		for (int i = 0; i < 3; i++) {
			form += "&image_" + (i + 1) + "=" + adPicture(COLOURS[i]);
		}
		String item = post(as(seller, "new_item.php") + "&location=1&sub_location=Kawempe", form);
		// The server's reply is JSON, and the new ad's id is its pk_i_id.
		String id = JsonParser.parseString(item).getAsJsonObject().get("pk_i_id").getAsString();
		// Paying by share publishes the ad, which puts it on the recent list.
		call(as(seller, "pay.php") + "&pk_i_id=" + id + "&pay_with=share&share_number=779999999");
		return id;
	}
}
