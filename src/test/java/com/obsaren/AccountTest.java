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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Login, sign-up, logged-in state, push registration, My Shop and My Account, install report. */
public class AccountTest extends AppTest {

	@Test
	public void loginRefusesShortAndUnknownNumbersThenStoresTheAccountAndOpensSign() throws Exception {
		// Amina buys and is marked paid, so the login stores 5 ads left.
		JsonObject amina = seller("772000001", "Amina");
		call(as(amina, "update_profile.php") + "&buy=1");
		server.markPaid(amina.get("user_id").getAsInt());
		drawer(home()).login.performClick();
		Login login = opened(Login.class);
		EditText number = (EditText) login.findViewById(R.id.edit1);
		// Eight digits are refused on the phone, before any request is made.
		number.setText("77200000");
		// Counted before the click, so exactly one new dialog (the error) shows that no request
		// began.
		int shown = ShadowDialog.getShownDialogs().size();
		login.findViewById(R.id.loginbuttonlogin).performClick();
		assertTrue(dialogText().contains(app.getString(R.string.fnumber)));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // no progress dialog: no request
		// Ten digits pass the local check, but the server knows no such number.
		number.setText("7720000011");
		login.findViewById(R.id.loginbuttonlogin).performClick();
		waitUntil(() -> dialogText().contains(app.getString(R.string.wnumber)));

		number.setText("772000001");
		login.findViewById(R.id.loginbuttonlogin).performClick();
		waitUntil(login::isFinishing);
		opened(Sign.class);
		assertEquals("Amina", prefs().getString("name", null));
		assertEquals(amina.get("user_id").getAsInt(), prefs().getInt("user_id", 0));
		// The nine-digit number is stored with 256 in front.
		assertEquals("256772000001", prefs().getString("phone", null));
		assertEquals(5, prefs().getInt("adsleft", 0));
		assertEquals("KAMPALA", prefs().getString("loc", null));
		assertEquals("Kawempe", prefs().getString("subloc", null));
		assertEquals("256772000001", prefs().getString("mobilemon", null));
		// the stored secret is the one this login made
		assertTrue(call(as(me(), "check_balance.php")).contains("\"ads_left\":5"));
	}

	@Test
	public void signUpTakesTheSmsCodeNameMobileMoneyAndTownAndBackOnALaterLoginForgetsTheAccount() throws Exception {
		Sign sign = signScreen("701000001");
		Spinner district = (Spinner) sign.findViewById(R.id.spinner3);
		Spinner town = (Spinner) sign.findViewById(R.id.spinner4);
		// The town list reloads for the chosen district. Laroo is awaited at index 1 before it is
		// picked.
		district.setSelection(indexOf(district.getAdapter(), "GULU"), false);
		waitUntil(() -> indexOf(town.getAdapter(), "Laroo") == 1);
		town.setSelection(1);
		((EditText) sign.findViewById(R.id.editText1)).setText("0000");
		((EditText) sign.findViewById(R.id.editText2)).setText("Dora");
		((EditText) sign.findViewById(R.id.editText4)).setText("701000002");
		// A wrong code gets the wnumber dialog. button2 then asks for a new code, which the server
		// keeps for lastCode.
		sign.findViewById(R.id.button1).performClick();
		waitUntil(() -> dialogText().contains(app.getString(R.string.wnumber)));
		sign.findViewById(R.id.button2).performClick();
		waitUntil(() -> dialogText().contains(app.getString(R.string.codes)));
		((EditText) sign.findViewById(R.id.editText1)).setText(server.lastCode("256701000001"));
		sign.findViewById(R.id.button1).performClick();
		waitUntil(sign::isFinishing);
		assertEquals("Laroo", prefs().getString("subloc", null));

		// The drawer's login row shows the name and the ad count.
		assertEquals("Dora\n" + app.getString(R.string.adscount) + "0", drawer(home()).login.getText().toString());
		// Logging in again and leaving Sign with back forgets the account.
		signScreen("701000001").onBackPressed();
		assertFalse(prefs().contains("name") || prefs().contains("secret") || prefs().contains("user_id")
				|| prefs().contains("loggedin"));
		// Read back from the server, the sign-up data survives forgetting the account on the
		// phone.
		JsonObject account = JsonParser.parseString(call("login.php?phone_no=256701000001&show_no=true&gcm_id=&device_id=t"))
				.getAsJsonObject();
		assertEquals("Dora", account.get("username").getAsString());
		assertEquals("256701000002", account.get("mmoney").getAsString());
		assertEquals("GULU", account.get("location").getAsString());
		assertEquals("Laroo", account.get("sub_location").getAsString());
	}

	@Test
	public void syncShowsCreditsAndUnreadInTheDrawerAndARefusedKeyOnAListLogsOut() throws Exception {
		signUp("702000001", "Bosco");
		JsonObject me = me();
		SearchTerms drawer = drawer(home());
		String ads = "Bosco\n" + app.getString(R.string.adscount);
		assertEquals(ads + "0", drawer.login.getText().toString());
		JsonObject eve = seller("772000002", "Eve");
		String item = ad(eve, 61, "Phone", "100000");
		// Eve's reply leaves one unread message for me. The buy and markPaid then give 5 ads.
		String thread = JsonParser.parseString(call(as(me, "msg_new.php") + "&item_id=" + item + "&msg=Hi&thread_id=0"))
				.getAsJsonObject().get("thread_id").getAsString();
		call(as(eve, "msg_new.php") + "&item_id=" + item + "&msg=Yes&thread_id=" + thread);
		call(as(me, "update_profile.php") + "&buy=1");
		server.markPaid(me.get("user_id").getAsInt());

		// The next start's balance sync tells the open screen, whose drawer shows the new counts.
		Robolectric.buildActivity(Splash.class).setup();
		waitUntil(() -> drawer.login.getText().toString().equals(ads + "5"));
		// Row 2 of the drawer shows the unread count.
		assertEquals("1", ((TextView) drawer.lin.getChildAt(2).findViewById(R.id.textView2)).getText().toString());

		// Logging in on another phone makes a new key: My Shop's list refuses the old one.
		call("login.php?phone_no=256702000001&show_no=true&gcm_id=&device_id=other");
		// Drains the starts so far, so the wait below sees only the Login that the logout starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		drawer.lin.getChildAt(1).performClick();
		Search shop = opened(Search.class);
		waitUntil(() -> dialogText().contains("You have been logged out"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		opened(Login.class);
		assertFalse(prefs().contains("loggedin") || prefs().contains("secret"));
		assertEquals("Login", drawer(shop).login.getText().toString());
	}

	@Test
	public void homeScreenRegistersForPushAfterSignUpAndSendsTheId() throws Exception {
		// Sign-up sets rereg, and the home screen clears it once the push id is sent.
		int me = signUp("703000001", "Femi");
		assertTrue(prefs().getBoolean("rereg", false));
		home();
		waitUntil(() -> !prefs().getBoolean("rereg", true));
		// The push id must carry the package name and the sender id.
		assertTrue(server.gcmId(me).startsWith("com.obsaren:" + app.getString(R.string.senderid) + ":"));
	}

	@Test
	public void myShopShowsOwnItemsWithThePendingTagAndMyAccountRowsWork() throws Exception {
		signUp("704000001", "Gita");
		JsonObject me = me();
		// ad() pays for Phone, while Car is posted unpaid, so only Car carries the pending tag.
		// Hana's ad must not show in My Shop.
		ad(me, 61, "Phone", "100000");
		post(as(me, "new_item.php") + "&location=1&sub_location=Kawempe",
				"sub_cat_id=21&title=Car&desc=Blue+car&price=5000&bargain=false");
		ad(seller("772000003", "Hana"), 61, "Other phone", "900");
		drawer(home()).lin.getChildAt(1).performClick();
		Search shop = opened(Search.class);
		SearchTerms list = drawer(shop);
		// Two rows, only Gita's items. Car, posted later, comes first.
		waitUntil(() -> list.adapter.getCount() == 2);
		View car = list.adapter.getView(0, null, list.searchlist);
		View phone = list.adapter.getView(1, null, list.searchlist);
		assertEquals("Car", ((TextView) car.findViewById(R.id.searchtextpart)).getText().toString());
		assertEquals("Phone", ((TextView) phone.findViewById(R.id.searchtextpart)).getText().toString());
		assertEquals(View.VISIBLE, car.findViewById(R.id.searchtexttag).getVisibility());
		assertEquals(View.GONE, phone.findViewById(R.id.searchtexttag).getVisibility());
		View reused = list.adapter.getView(1, car, list.searchlist); // the pending row scrolled off, reused
		// A reused row must have its tag reset rather than keep the pending row's.
		assertEquals(View.GONE, reused.findViewById(R.id.searchtexttag).getVisibility());

		// My Account rows: 0 opens Login, 1 sets mobile money, 2 buys ads, 3 sets the location, 4
		// opens the terms page.
		Myacc account = (Myacc) fragment(shop, Myacc.class);
		ListView rows = (ListView) account.getView().findViewById(R.id.expandableListView1);
		row(rows, 0);
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		row(rows, 4);
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://market.example/terms", terms.getDataString());

		row(rows, 1);
		// Eight digits are refused with fnumber. Nine are saved and shown with +256.
		find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("70455566");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> dialogText().contains(app.getString(R.string.fnumber)));
		row(rows, 1);
		find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("704555666");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> account.mon.getText().toString().equals("+256704555666"));

		row(rows, 2);
		// Item 1 succeeds, but ads_left stays 0 until the payment is marked, then becomes 12.
		shadowOf(dialog()).clickOnItem(1);
		waitUntil(() -> dialogText().contains(app.getString(R.string.success)));
		assertTrue(call(as(me, "check_balance.php")).contains("\"ads_left\":0"));
		server.markPaid(me.get("user_id").getAsInt());
		assertTrue(call(as(me, "check_balance.php")).contains("\"ads_left\":12"));

		row(rows, 3); // OK before the towns have come sends nothing
		String town = prefs().getString("subloc", "");
		// Background tasks are held so the towns cannot load before OK is pressed.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		List<Spinner> early = find(dialog().getWindow().getDecorView(), Spinner.class);
		early.get(0).setSelection(indexOf(early.get(0).getAdapter(), "MBALE"), false);
		shadowOf(Looper.getMainLooper()).idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tasks run normally again, then the held ones run. The stored town must be unchanged.
		ShadowPausedAsyncTask.reset();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(town, prefs().getString("subloc", ""));

		row(rows, 3);
		List<Spinner> spinners = find(dialog().getWindow().getDecorView(), Spinner.class);
		// A full change: the district, then the town once Bugembe has loaded at index 1.
		spinners.get(0).setSelection(indexOf(spinners.get(0).getAdapter(), "JINJA"), false);
		waitUntil(() -> indexOf(spinners.get(1).getAdapter(), "Bugembe") == 1);
		spinners.get(1).setSelection(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> account.location.getText().toString().equals("JINJA , Bugembe"));

		// The server now has the new mobile money and location.
		JsonObject saved = JsonParser.parseString(call("login.php?phone_no=256704000001&show_no=true&gcm_id=&device_id=t"))
				.getAsJsonObject();
		assertEquals("256704555666", saved.get("mmoney").getAsString());
		assertEquals("JINJA", saved.get("location").getAsString());
		assertEquals("Bugembe", saved.get("sub_location").getAsString());
	}

	@Test
	public void installFromAnInviteLinkIsReportedAndCountsForTheInviter() throws Exception {
		JsonObject inviter = seller("772000004", "Ivan");
		String link = JsonParser.parseString(call(as(inviter, "invite_link.php"))).getAsJsonObject().get("link").getAsString();
		// Everything after "referrer=" (9 characters), URL-decoded, is the referrer the store
		// would broadcast.
		String referrer = URLDecoder.decode(link.substring(link.indexOf("referrer=") + 9), "UTF-8");
		// Splash runs first, as it would in an installed app.
		Robolectric.buildActivity(Splash.class).setup();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// The test takes appversion2 reaching the installed versionCode as the end of the install
		// report.
		waitUntil(() -> prefs().getInt("appversion2", 0) == version);
		assertEquals(referrer, prefs().getString("referrer", null));
		JsonObject progress = JsonParser.parseString(call(as(inviter, "invite_link.php"))).getAsJsonObject();
		assertEquals(2, progress.get("invites_left").getAsInt());
		assertEquals(2, progress.get("current_stage").getAsInt());
	}

	private static SearchTerms drawer(Search search) {
		return (SearchTerms) fragment(search, SearchTerms.class);
	}

	/**
	 * Fails the test when the screen has no fragment of that type.
	 */
	private static Fragment fragment(Search search, Class<?> type) {
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void row(ListView rows, int position) {
		// Clicks a row as the list would, with a view from the adapter and the position as id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	private static int indexOf(SpinnerAdapter adapter, String value) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (value.equals(adapter.getItem(i))) {
				return i;
			}
		}
		// -1 when the value is absent.
		return -1;
	}

	/**
	 * Depth-first, with the given view itself included.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}
}
