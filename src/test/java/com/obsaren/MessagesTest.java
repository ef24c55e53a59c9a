/*
 * Tests the messages list, the chat screen and push handling. Messages from other users are
 * created on the server with say, and the same server is queried to check what was stored. Push
 * tests build the broadcast intent that cloud messaging would deliver and send it to the app. They
 * then run the started GcmIntentService by hand, because Robolectric only records started
 * services. Other test classes reuse the helpers say, drawer, pull and width.
 */
package com.obsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsaren.net.Shared;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Messages, Chat and push messages. */
public class MessagesTest extends AppTest {

	@Test
	public void messagesListsThreadsPagesOpensAndDeletes() throws Exception {
		signUp("772000001", "Mary");
		JsonObject sam = seller("772000002", "Sam");
		String[] items = new String[31];
		String[] threads = new String[31];
		// Thirty-one ads each get one buyer message, so there are 31 threads, one per item.
		for (int i = 0; i < 31; i++) {
			items[i] = ad(sam, 61, "Phone " + i, "10" + i);
			threads[i] = say(me(), items[i], "0", "Is phone " + i + " available?");
		}
		// The seller's reply makes thread 0 the newest and its only unread thread.
		say(sam, items[0], threads[0], "Yes it is");
		drawer(home(), 2);
		TheChats chats = opened(TheChats.class);
		ListView list = (ListView) chats.findViewById(R.id.listView1);
		// A page holds thirty threads.
		waitUntil(() -> chats.adapter.getCount() == 30);
		// newest first: the answered thread on top, unread and counted
		assertEquals("Yes it is", msg(list, 0));
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(list, 0).findViewById(R.id.searchtextpart)).getTypeface());
		assertEquals("Is phone 30 available?", msg(list, 1));
		View recycled = list.getAdapter().getView(1, row(list, 0), list); // the unread row scrolled off, reused
		// A reused row must drop the bold that an unread row gave it.
		assertNotEquals(Typeface.DEFAULT_BOLD, ((TextView) recycled.findViewById(R.id.searchtextpart)).getTypeface());
		// The unread counter is kept in the nummess preference.
		assertEquals(1, prefs().getInt("nummess", 0));
		assertEquals(View.VISIBLE, chats.load.getVisibility());

		chats.load.performClick();
		waitUntil(() -> chats.adapter.getCount() == 31);
		// Order is thread 0, then threads 30 down to 1. Position 30 after loading more is
		// therefore thread 1.
		list.performItemClick(null, 30, 30);
		assertEquals(threads[1], shadowOf(app).getNextStartedActivity().getStringExtra("threadid"));
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(threads[0], chat.getStringExtra("threadid"));
		assertEquals(items[0], chat.getStringExtra("itemid"));
		// Opening the unread thread sets the counter back to 0.
		assertEquals(0, prefs().getInt("nummess", -1));

		say(sam, items[5], threads[5], "Phone 5 is sold");
		pull((SwipeRefreshLayout) chats.findViewById(R.id.refresher));
		// A new reply moves thread 5 to the top, and the refresh shows the first page of thirty
		// again.
		waitUntil(() -> chats.adapter.getCount() == 30 && msg(list, 0).equals("Phone 5 is sold"));

		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0)); // used up: no tap opens the chat
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the long-press dialog deletes thread 5, locally and on the server.
		waitUntil(() -> chats.adapter.getCount() == 30 && msg(list, 0).equals("Yes it is"));
		assertFalse(call(as(me(), "messages.php") + "&start=0&stop=40").contains("Phone 5 is sold"));
	}

	@Test
	public void chatOpensAThreadOnTheFirstMessageShowsBothSidesAndResendsAFailedOne() throws Exception {
		JsonObject sam = seller("772000002", "Sam");
		String item = ad(sam, 61, "Tecno phone", "250000");
		signUp("772000001", "Mary");
		Search search = home();
		ListView recent = (ListView) search.findViewById(R.id.listView1);
		waitUntil(() -> recent.getAdapter().getCount() > 1);
		recent.performItemClick(null, 0, 0);
		Buy buy = opened(Buy.class);
		// Buy's thread id becomes "0" once it knows there is no conversation yet. Only then does
		// the send-message action open Chat.
		waitUntil(() -> "0".equals(buy.threadid));
		shadowOf(buy).clickMenuItem(R.id.action_sendmessage);
		// The intent is kept so the same chat can be rebuilt later.
		Intent opening = shadowOf(app).peekNextStartedActivity();
		Chat chat = opened(Chat.class);
		TextView price = (TextView) chat.findViewById(R.id.myImageViewText);
		// The chat may post only after it has loaded the item, as its price text shows.
		waitUntil(() -> chat.canpost && price.getText().toString().equals("250000 UGX"));
		assertEquals(150, width((ImageView) chat.findViewById(R.id.buttonx2))); // the item's picture, rounded

		send(chat, "Is it available?");
		String thread = chat.threadid;
		// The first message creates the thread, and the second reuses its id.
		assertFalse(thread.equals("0"));
		send(chat, "Can you deliver?");
		assertEquals(thread, chat.threadid);
		say(sam, item, thread, "Yes, tomorrow");

		Chat again = Robolectric.buildActivity(Chat.class, opening).setup().get();
		waitUntil(() -> again.adapter.getCount() == 3);
		assertEquals("Sam", again.getSupportActionBar().getTitle());
		// The user's own messages sit on the right and the seller's on the left.
		assertEquals(Gravity.RIGHT, gravity(again, 0));
		assertEquals(Gravity.RIGHT, gravity(again, 1));
		assertEquals(Gravity.LEFT, gravity(again, 2));
		// The item picture responds to taps only after canclick is set.
		waitUntil(() -> again.canclick);
		again.findViewById(R.id.buttonx2).performClick();
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals("chats", shown.getStringExtra("jsonkey"));
		assertEquals(sam.get("user_id").getAsInt(), shown.getIntExtra("shopid", 0));

		// BuyAction in the action bar shows the item and opens it too
		TextView action = (TextView) again.getWindow().getDecorView().findViewById(R.id.textView3);
		// The action bar's custom view shows the price in its own lowercase format.
		waitUntil(() -> action.getText().toString().equals("250000ugx"));
		((View) action.getParent().getParent()).performClick();
		assertEquals("chats", shadowOf(app).getNextStartedActivity().getStringExtra("jsonkey"));

		// Mary logs in on another phone: the key here no longer fits, the send fails.
		call("login.php?phone_no=256772000001&show_no=true&gcm_id=&device_id=other");
		((EditText) again.findViewById(R.id.editText1)).setText("Still there?");
		again.findViewById(R.id.imageButton1).performClick();
		waitUntil(() -> "sending failed".equals(again.recstat.get(3)));
		View failed = row(again.list, 3);
		assertEquals("sending failed", ((TextView) failed.findViewById(R.id.textView2)).getText().toString());
		signUp("772000001", "Mary");
		again.list.performItemClick(failed, 3, 3);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Retrying after signing in again adds the resent message as a fifth row with status "",
		// and the failed row stays.
		waitUntil(() -> again.adapter.getCount() == 5 && "".equals(again.recstat.get(4)));
		assertTrue(call(as(sam, "msg_read.php") + "&item_id=" + item + "&thread_id=" + thread).contains("Still there?"));
	}

	@Test
	public void pushSyncsAndNotifiesOrGoesToTheOpenChat() throws Exception {
		// Shared.ischat is static and outlives a test, so it is reset here.
		Shared.ischat = null; // a fresh start: no chat open
		JsonObject sam = seller("772000002", "Sam");
		String item = ad(sam, 61, "Tecno phone", "250000");
		signUp("772000001", "Mary");
		// a push naming another user's shop opens it with their items
		home();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obsaren").putExtra("wat", "2")
				.putExtra("class", "com.obsaren.Search").putExtra("shopid", sam.get("user_id").getAsString())
				.putExtra("shopname", "Sam").putExtra("category", "5").putExtra("subcat", "0").putExtra("subcatid", "61")
				.putExtra("title", "Sam's shop").putExtra("message", "New in Sam's shop"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(manager).size() == 1);
		// Sending the notification's intent opens the named shop, which lists the seller's ad.
		shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
		SearchTerms shop = BrowseTest.page(opened(Search.class), SearchTerms.class);
		waitUntil(() -> shop.adapter != null && shop.adapter.getCount() > 0);
		assertEquals("[Tecno phone]", BrowseTest.titles(shop.adapter).toString());

		String thread = say(me(), item, "0", "Is it available?");
		say(sam, item, thread, "Yes it is");
		String sold = ad(sam, 61, "Itel phone", "90000"); // an earlier message, whose notification is replaced
		push(sam, sold, say(me(), sold, "0", "Is the Itel available?"), "Sold");
		push(sam, item, thread, "Yes it is");
		// Both pushes arrive, the counter ends at 1, and a single notification shows the latest
		// message.
		waitUntil(() -> prefs().getInt("nummess", 0) == 1);
		Notification note = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Message from Sam", shadowOf(note).getContentTitle());
		assertEquals("Yes it is", shadowOf(note).getContentText());

		// Tapping the notification opens that thread's chat with its two messages.
		note.contentIntent.send();
		Chat chat = opened(Chat.class);
		waitUntil(() -> chat.adapter.getCount() == 2);
		assertEquals("Sam", chat.getSupportActionBar().getTitle());
		say(sam, item, thread, "Deal at 200000?");
		push(sam, item, thread, "Deal at 200000?");
		// While the thread is open, a push adds its message to the chat, and the notification
		// keeps its older text.
		waitUntil(() -> chat.adapter.getCount() == 3);
		assertEquals("Deal at 200000?", chat.adapter.getItem(2));
		assertEquals(Gravity.LEFT, gravity(chat, 2));
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Yes it is", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}

	/** A message of that user in the thread, as Google delivers it. */
	private void push(JsonObject from, String item, String thread, String text) {
		// The extras are the fields the app reads from the push: sender, item, thread, target
		// class and texts.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obsaren")
				.putExtra("message", text).putExtra("title", "Message from Sam").putExtra("class", "com.obsaren.Chat")
				.putExtra("item", item).putExtra("thread", thread).putExtra("user_name", "Sam")
				.putExtra("sender", from.get("user_id").getAsString());
		deliver(gcm);
	}

	/** Google hands the message to the app's receiver; the service it starts handles it. */
	private void deliver(Intent gcm) {
		app.sendBroadcast(gcm);
		// Idling lets the receiver run, and the receiver starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// Started services are skipped until the app's GcmIntentService intent turns up.
		while (!service.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
			service = shadowOf(app).getNextStartedService(); // Play services' analytics starts too
		}
		// The service is created and its handler runs on the test thread, so its effects are in
		// place when deliver returns.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
	}

	/** Sends a message through the server as that user; returns the thread id. */
	static String say(JsonObject user, String item, String thread, String text) throws Exception {
		// The text is URL-encoded. Thread "0" starts a new thread, whose id comes back in
		// thread_id.
		String sent = call(as(user, "msg_new.php") + "&item_id=" + item + "&thread_id=" + thread + "&msg=" + enc(text));
		return JsonParser.parseString(sent).getAsJsonObject().get("thread_id").getAsString();
	}

	/** Types and sends a message in the chat and waits for the server's answer. */
	private void send(Chat chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.editText1)).setText(text);
		chat.findViewById(R.id.imageButton1).performClick();
		// An empty status for the newest message marks it as delivered, whereas a failure reads
		// "sending failed".
		waitUntil(() -> "".equals(chat.recstat.get(chat.recstat.size() - 1)));
	}

	private static int gravity(Chat chat, int position) {
		// Reads the gravity of the message row's inner layout from a freshly built row.
		return ((LinearLayout.LayoutParams) row(chat.list, position).findViewById(R.id.linView1).getLayoutParams()).gravity;
	}

	/** Taps that row of the drawer on the Search screen. */
	static void drawer(Search search, int row) {
		// Clicks the view tagged with that Integer row in the SearchTerms drawer. It does nothing
		// if the fragment is absent.
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (f instanceof SearchTerms) {
				((SearchTerms) f).lin.findViewWithTag(row).performClick();
			}
		}
	}

	static int width(ImageView picture) {
		return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
	}

	private static View row(ListView list, int position) {
		// A null convert view gives a fresh row with no state left from recycling.
		return list.getAdapter().getView(position, null, list);
	}

	private static String msg(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.searchtextpart)).getText().toString();
	}

	/** A pull-to-refresh gesture's end: the layout tells its listener. */
	static void pull(SwipeRefreshLayout refresher) {
		// Reads the layout's private listener field by reflection and calls it, as a finished
		// swipe would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresher, "mListener").onRefresh();
	}
}
