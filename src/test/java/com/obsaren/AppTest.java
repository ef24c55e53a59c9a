package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsaren.stub.MarketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app on Robolectric as an install would: the manifest's permissions granted, screens
 * opened from the intents the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	/** The app's backend replacement on the port that R.string.kadeal names. */
	protected MarketServer server;

	@Before
	public void install() throws Exception {
		// A new server for each test, stopped by stopServer.
		server = MarketServer.start(8089);
		app = RuntimeEnvironment.getApplication();
		// Granted as at install, so the app's permission checks pass.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS", "android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.WAKE_LOCK");
	}

	@After
	public void stopServer() {
		// Null when install failed before the server started.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected SharedPreferences prefs() {
		// The same prefs file the app writes.
		return app.getSharedPreferences("belugases", Context.MODE_PRIVATE);
	}

	/** Lets background tasks and the main looper run until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms cap the wait at about 10 s. The looper is idled each round, so
		// posted results arrive before the condition is checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Opens the screen that the app started last, checking that it is the expected one. */
	protected <T extends Activity> T opened(Class<T> screen) {
		// Intents for other screens are skipped and dropped.
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !isFor(intent, screen)) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		// Compares with null when nothing matched, so the failure names the expected screen.
		assertEquals(screen.getName(), intent == null ? null : screen.getName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static boolean isFor(Intent intent, Class<?> screen) {
		// Explicit intents match by class name. Others match by an action equal to the class name.
		return intent.getComponent() != null ? intent.getComponent().getClassName().equals(screen.getName())
				: screen.getName().equals(intent.getAction());
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts the latest dialog shows: title, message, list and buttons. */
	protected String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** All texts shown under the view, joined by newlines. */
	protected static String texts(View view) {
		StringBuilder all = new StringBuilder();
		// Only shown views count, so hidden and gone views add no text.
		if (view instanceof TextView && view.isShown()) {
			all.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	/** Starts the app from its launcher as a first run: Splash, the intro, then Search with Recent Items. */
	protected Search home() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();
		// On a first start, Splash leads to Search and then to the intro, whose third page (tag 2)
		// holds the button that leaves it.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		opened(Search.class);
		ViewPager pager = (ViewPager) opened(Howto.class).findViewById(R.id.pager);
		pager.setCurrentItem(2);
		// Pages are tagged by position, and page 2's view exists only once the pager has built it.
		waitUntil(() -> pager.findViewWithTag(2) != null);
		pager.findViewWithTag(2).findViewById(R.id.button1).performClick();
		return opened(Search.class);
	}

	/** Login with the number, then the Sign screen once its town list has loaded. */
	protected Sign signScreen(String number) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edit1)).setText(number);
		login.findViewById(R.id.loginbuttonlogin).performClick();
		waitUntil(login::isFinishing);
		Sign sign = opened(Sign.class);
		Spinner towns = (Spinner) sign.findViewById(R.id.spinner4);
		// The town spinner shows "-Loading-" until its list arrives.
		waitUntil(() -> towns.getSelectedItem() != null && !towns.getSelectedItem().equals("-Loading-"));
		return sign;
	}

	/** Signs up through Login and Sign with the code the SMS stand-in carried; returns the user id. */
	protected int signUp(String number, String name) throws Exception {
		Sign sign = signScreen(number);
		((EditText) sign.findViewById(R.id.editText1)).setText(server.lastCode("256" + number));
		((EditText) sign.findViewById(R.id.editText2)).setText(name);
		((EditText) sign.findViewById(R.id.editText4)).setText(number);
		// The number is also used as the mobile money number.
		sign.findViewById(R.id.button1).performClick();
		waitUntil(sign::isFinishing);
		return prefs().getInt("user_id", 0);
	}

	/** The signed-up app user as the server knows them, for calls a test makes as that user. */
	protected JsonObject me() {
		JsonObject me = new JsonObject();
		me.addProperty("secret", prefs().getString("secret", ""));
		me.addProperty("user_id", prefs().getInt("user_id", 0));
		return me;
	}

	/** Another user, signed up through the server's own calls; returns login.php's answer. */
	protected JsonObject seller(String number, String name) throws Exception {
		// The code then sent with update_profile is the one this login.php call generated.
		JsonObject user = JsonParser.parseString(call("login.php?phone_no=256" + number + "&show_no=true&gcm_id=&device_id=t"))
				.getAsJsonObject();
		call(as(user, "update_profile.php") + "&code=" + server.lastCode("256" + number) + "&user_name=" + enc(name)
				+ "&mmoney=256" + number + "&location=0&sub_location=Kawempe");
		return user;
	}

	/** A live ad of that user with one picture, posted and paid through the server's calls; returns its id. */
	protected String ad(JsonObject seller, int subCat, String title, String price) throws Exception {
		String item = post(as(seller, "new_item.php") + "&location=1&sub_location=Kawempe", "sub_cat_id=" + subCat
				+ "&title=" + enc(title) + "&desc=" + enc(title + " in good condition") + "&price=" + price
				+ "&bargain=false&image_1=" + adPicture(0x000000));
		String id = JsonParser.parseString(item).getAsJsonObject().get("pk_i_id").getAsString();
		// share_number differs on every call: the first ad gets 710000001, the second 710000002.
		call(as(seller, "pay.php") + "&pk_i_id=" + id + "&pay_with=share&share_number=7" + (10000000 + ++shares));
		return id;
	}

	/** A small JPEG in that one colour, Base64 and URL-encoded as new_item.php takes a picture. */
	protected static String adPicture(int colour) throws Exception {
		// A 40x30 JPEG. The Base64 text is URL-encoded so '+', '/' and '=' survive the form.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D paint = image.createGraphics();
		paint.setColor(new Color(colour));
		paint.fillRect(0, 0, 40, 30);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return enc(Base64.getEncoder().encodeToString(jpeg.toByteArray()));
	}

	private static int shares = 0;

	/** The endpoint with the user's key, user_id and a device id. */
	protected static String as(JsonObject user, String endpoint) {
		// The key and user_id are appended without encoding.
		return endpoint + "?key=" + user.get("secret").getAsString() + "&user_id=" + user.get("user_id").getAsInt()
				+ "&device_id=test";
	}

	protected static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** A GET to the backend replacement, as the app makes it. */
	protected static String call(String query) throws Exception {
		return post(query, null);
	}

	/** A form POST (or a GET without a form) to the backend replacement. */
	protected static String post(String query, String form) throws Exception {
		// Always localhost:8089, the port install() started the server on.
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8089/" + query).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// "\\A" makes the Scanner read the whole body as one token. An empty body gives "".
		try (InputStream in = http.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return all.hasNext() ? all.next() : "";
		}
	}

	/** Waits until the app has started that screen (passing over others it started), then opens it. */
	protected <T extends Activity> T awaited(Class<T> screen) throws Exception {
		waitUntil(() -> {
			// Non-matching starts are dropped while waiting, so a matching one queued behind them
			// is found.
			while (shadowOf(app).peekNextStartedActivity() != null && !isFor(shadowOf(app).peekNextStartedActivity(), screen)) {
				shadowOf(app).getNextStartedActivity();
			}
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		return opened(screen);
	}
}
