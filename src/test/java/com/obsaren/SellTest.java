/*
 * Drives Sell2 under Robolectric through posting an ad, a failed upload and pictures shared in
 * from other apps. postButton opens the form from Search and fill picks the spinners by name.
 * camera and gallery play the picture sources by answering Sell2's result requests with
 * solid-colour JPEGs written to disk. The Media provider, registered before each test, turns the
 * content Uris of those files back into file paths. The static counter pictures gives every
 * generated photo its own file name.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting an ad with Sell2, and pictures shared into a new ad. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellTest extends AppTest {
	/**
	 * 24-bit RGB colours for the test JPEGs; their low (blue) bytes differ, 0x10 for RED and 0xD0
	 * for BLUE, which is what the blue-channel check on the uploaded pictures tells apart.
	 */
	static final int RED = 0xD02010, BLUE = 0x1040D0;

	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void postsAnAdWithPicturesAndOpensItsPendingPage() throws Exception {
		Search search = home();
		// Without an account a "Jobs" ad passes the picture rule and meets the register dialog.
		Sell2 guest = postButton(this, search);
		fill(this, guest, "Jobs", "Full Time", "Driver wanted", "Full time driver, Kampala");
		// Submitting with no account; for a Jobs ad the check that fails here is the account, not
		// the pictures.
		guest.findViewById(R.id.button1).performClick();
		assertTrue(dialogText().contains(app.getString(R.string.reglog)));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaited(Login.class);

		// After signing up, postButton opens a fresh Sell2 whose town list has arrived.
		signUp("772100200", "Amina");
		Sell2 sell = postButton(this, search);
		assertEquals(9, ((Spinner) sell.findViewById(R.id.spinner1)).getCount());
		Spinner towns = (Spinner) sell.findViewById(R.id.spinner4);
		assertEquals(5, towns.getCount());
		// The town spinner starts on the sub-location saved in the "subloc" preference.
		assertEquals(prefs().getString("subloc", ""), towns.getSelectedItem());
		sell.findViewById(R.id.button1).performClick();
		// An empty form is refused for its title and description first, before any picture rule.
		assertTrue(dialogText().contains(app.getString(R.string.titdesc)));
		fill(this, sell, "Vehicles", "Cars", "Toyota Premio", "Clean, one owner");
		// Choosing Vehicles reloads the sub-category spinner with that category's three entries.
		assertEquals(3, ((Spinner) sell.findViewById(R.id.spinner2)).getCount());
		sell.findViewById(R.id.button1).performClick();
		// With title and description set, a Vehicles ad still needs pictures, unlike the guest's
		// Jobs ad.
		assertTrue(dialogText().contains("Images are required"));

		// The strip holds one view before any picture, so each count below is the number of
		// pictures plus one: 1 + 1 camera photo = 2, 1 + 3 = 4.
		LinearLayout strip = (LinearLayout) sell.findViewById(R.id.linsell);
		camera(sell, RED);
		// Thumbnails are added asynchronously, so the counts are awaited rather than asserted at
		// once.
		waitUntil(() -> strip.getChildCount() == 2);
		gallery(sell, BLUE);
		gallery(sell, BLUE);
		waitUntil(() -> strip.getChildCount() == 4);
		// Tapping the camera's thumbnail deletes it.
		strip.getChildAt(1).performClick();
		// Deletion asks for confirmation; only the positive button removes the thumbnail.
		assertTrue(dialogText().contains(app.getString(R.string.suredel)));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 4 − 1 = 3: the strip's first view and the two blue gallery thumbnails.
		waitUntil(() -> strip.getChildCount() == 3);

		((CheckBox) sell.findViewById(R.id.checkBox1)).setChecked(true);
		// This box was checked above, and the saved ad reports bargain "true" below.
		sell.findViewById(R.id.button1).performClick();
		// A successful post finishes Sell2 and opens Buy on the new ad, with a payment dialog.
		assertTrue(sell.isFinishing());
		Buy buy = awaited(Buy.class);
		assertEquals("Toyota Premio", ((TextView) buy.findViewById(R.id.textView1)).getText().toString());
		assertTrue(dialogText().contains("Pay with my ad credits"));

		// The "newitem" preference holds the created ad's JSON; pending "1" marks it unpaid, and
		// i_price is "0" because no price was typed.
		JsonObject item = JsonParser.parseString(prefs().getString("newitem", "")).getAsJsonObject();
		assertEquals("1", item.get("pending").getAsString());
		assertEquals("0", item.get("i_price").getAsString());
		assertEquals("true", item.get("bargain").getAsString());
		// An empty key with user_id 0 asks for the details anonymously.
		JsonObject details = JsonParser.parseString(call("item_details.php?pk_i_id=" + item.get("pk_i_id").getAsString()
				+ "&key=&user_id=0&device_id=t")).getAsJsonObject();
		JsonObject about = details.getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals(21, about.get("sub_category_id").getAsInt());
		// The location is "town, district": the spinner's town followed by KAMPALA.
		assertEquals(towns.getSelectedItem() + ", KAMPALA", about.get("location").getAsString());
		// Two pictures: the red camera photo was deleted before posting.
		assertEquals(2, details.getAsJsonArray("pix").size());
		for (int i = 0; i < 2; i++) {
			String path = details.getAsJsonArray("pix").get(i).getAsJsonObject().get("s_path").getAsString();
			BufferedImage uploaded = ImageIO.read(new URL("http://localhost:8089/" + path));
			// 640 is the width jpeg() draws, so the pictures arrive at full width.
			assertEquals(640, uploaded.getWidth());
			// JPEG is lossy, so the blue byte is compared with a threshold instead of an exact
			// value: BLUE's 0xD0 passes and RED's 0x10 would not, proving both uploads are gallery
			// pictures. The failure message is the pixel in hex.
			assertTrue(Integer.toHexString(uploaded.getRGB(320, 240)), (uploaded.getRGB(320, 240) & 0xFF) > 0x80);
		}
	}

	@Test
	public void aFailedUploadReopensTheFormWithItsInputsAndATownStillLoadingIsRefused() throws Exception {
		Search search = home();
		signUp("772100300", "Brian");
		Sell2 sell = postButton(this, search);
		fill(this, sell, "Vehicles", "Motorcycles", "Bajaj Boxer", "2019, new tyres");
		((EditText) sell.findViewById(R.id.editText4)).setText("2500000");
		((CheckBox) sell.findViewById(R.id.checkBox1)).setChecked(true);
		gallery(sell, BLUE);
		waitUntil(() -> ((LinearLayout) sell.findViewById(R.id.linsell)).getChildCount() == 2);
		// With the server stopped, the upload started by the next click fails.
		stopServer();
		sell.findViewById(R.id.button1).performClick();

		// The failure opens Sell2 again, with its picture reloaded into the strip.
		Sell2 again = awaited(Sell2.class);
		waitUntil(() -> ((LinearLayout) again.findViewById(R.id.linsell)).getChildCount() == 2);
		String shown = texts(again.getWindow().getDecorView());
		for (String input : new String[] { "Vehicles", "Motorcycles", "Bajaj Boxer", "2019, new tyres", "2500000" }) {
			// Appending a line break requires each input to end a text on screen, not merely occur
			// inside a longer one.
			assertTrue(input + " in " + shown, shown.contains(input + "\n"));
		}
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
		// Without the server the town list never arrives.
		assertEquals("-Loading-", ((Spinner) again.findViewById(R.id.spinner4)).getSelectedItem());
		// A town spinner still on -Loading- is refused as a missing location.
		again.findViewById(R.id.button1).performClick();
		assertTrue(dialogText().contains("Please fill in your location"));
	}

	@Test
	public void picturesSharedInShowInTheNewAd() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		// Splash runs first so that the category list is cached in the "json" preference before
		// Sell2 needs it.
		waitUntil(() -> prefs().contains("json"));
		Intent one = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture(RED));
		Sell2 single = Robolectric.buildActivity(Sell2.class, one).setup().get();
		// One shared picture: the strip's first view plus one thumbnail.
		waitUntil(() -> ((LinearLayout) single.findViewById(R.id.linsell)).getChildCount() == 2);

		ArrayList<Uri> five = new ArrayList<Uri>();
		for (int i = 0; i < 5; i++) {
			five.add(picture(BLUE));
		}
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, five);
		Sell2 multiple = Robolectric.buildActivity(Sell2.class, many).setup().get();
		// Five pictures are shared but only four are kept, with this toast.
		assertEquals("can only load 4 images", ShadowToast.getTextOfLatestToast());
		LinearLayout strip = (LinearLayout) multiple.findViewById(R.id.linsell);
		// 1 + 4 = 5 views; the fifth shared picture is dropped.
		waitUntil(() -> strip.getChildCount() == 5);
		// With four pictures the add-picture view, clicked by camera() and gallery(), is hidden.
		assertEquals(View.GONE, multiple.findViewById(R.id.imageView1).getVisibility());
	}

	/** SearchTerms' post button: Sell2, once its town list has arrived. */
	static Sell2 postButton(AppTest test, Search search) throws Exception {
		// buttonx2 on Search opens Sell2.
		search.findViewById(R.id.buttonx2).performClick();
		Sell2 sell = test.opened(Sell2.class);
		// The town list loads asynchronously; until it arrives the spinner shows -Loading- and the
		// form refuses to post.
		test.waitUntil(() -> !"-Loading-".equals(((Spinner) sell.findViewById(R.id.spinner4)).getSelectedItem()));
		return sell;
	}

	/** Picks the category and sub-category by name and types the title and description. */
	static void fill(AppTest test, Sell2 sell, String category, String sub, String title, String desc) throws Exception {
		Spinner cats = (Spinner) sell.findViewById(R.id.spinner1);
		Spinner subs = (Spinner) sell.findViewById(R.id.spinner2);
		cats.setSelection(position(cats, category));
		// Selecting a category loads its sub-categories asynchronously; without this wait
		// position() would give −1 for a list not yet filled.
		test.waitUntil(() -> position(subs, sub) >= 0);
		subs.setSelection(position(subs, sub));
		((EditText) sell.findViewById(R.id.editText3)).setText(title);
		((EditText) sell.findViewById(R.id.editText1)).setText(desc);
	}

	/**
	 * Index of the first entry equal to item, or −1 when none matches; the entries are compared
	 * with equals, so only an entry equal to the given String matches.
	 */
	private static int position(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Plays the camera: writes a photo where the capture intent asks for it, and answers OK. */
	private void camera(Sell2 sell, int rgb) throws Exception {
		// imageView1 on the form opens the picture-source dialog; in that dialog imageView1 is the
		// camera and imageView2 the gallery.
		sell.findViewById(R.id.imageView1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView1).performClick();
		IntentForResult capture = shadowOf(sell).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The app names the file where the photo must go; with no real camera, the test writes the
		// JPEG at that Uri's path itself.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.getPath().contains("/Pictures/Ka-deal/"));
		jpeg(new File(output.getPath()), rgb);
		// The result carries no data, so the app must take the photo from the output Uri it gave.
		shadowOf(sell).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	/** Plays the gallery: answers the pick with a picture's media Uri. */
	private void gallery(Sell2 sell, int rgb) throws Exception {
		sell.findViewById(R.id.imageView1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageView2).performClick();
		IntentForResult pick = shadowOf(sell).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Unlike the camera, the gallery answers with the picture's Uri as the result's data.
		shadowOf(sell).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(rgb)));
	}

	/**
	 * Static, so each call across tests gets a new number: photo1.jpg, photo2.jpg and so on.
	 */
	private static int pictures = 0;

	/** A photo file on the phone, as its media content Uri. */
	private Uri picture(int rgb) throws Exception {
		File file = new File(app.getExternalFilesDir(null), "DCIM/photo" + (++pictures) + ".jpg");
		jpeg(file, rgb);
		return Uri.parse("content://" + MediaStore.AUTHORITY + file.getPath());
	}

	private static void jpeg(File file, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics paint = image.getGraphics();
		paint.setColor(new Color(rgb));
		paint.fillRect(0, 0, 640, 480);
		// The DCIM or Pictures/Ka-deal folder may not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
	}

	/**
	 * The phone's media store, as far as the app and the platform use it: content://media/PATH is
	 * the file at PATH (its DATA column), and scanning a file (a camera's file output) gives that Uri.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + path));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with DATA set to the Uri's path, whatever projection, selection or order is
			// asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		// The rest is not used.
		@Override public boolean onCreate() { return true; }
		/**
		 * Every Uri is typed as a JPEG.
		 */
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
