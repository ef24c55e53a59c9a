package com.obsaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The marketplace behind {@link MarketServer}: accounts, ads and their pictures, payments, message
 * threads, ratings, friends and invites, all in memory. Every endpoint the app calls is one
 * method here; {@link #call} picks it by name. The server calls it while holding this object's lock.
 */
final class Market {
	/** categories.json, the super_categories.php answer. */
	static final class Tree {
		List<Category> categories;
	}

	static final class Category {
		int fk_i_category_id;
		String cat_name;
		List<Sub> sub_categories;
	}

	static final class Sub {
		Integer pk_i_id;
		String s_name;
	}

	/** One entry of towns.json, in the order of the app's district list. */
	static final class Towns {
		String district;
		List<String> towns;
	}

	static final class User {
		int id;
		String phone;
		String secret = "";
		String code = "";
		boolean signedUp;
		boolean showNumber = true;
		String name = "";
		String mmoney = "";
		String location; // none until the user picks a district
		String subLocation = "";
		String gcmId = "";
		int adsLeft;
		int invites;
		final Map<Integer, Float> ratingsByRater = new HashMap<Integer, Float>();

		float rating() {
			float sum = 0;
			for (float r : ratingsByRater.values()) {
				sum += r;
			}
			return ratingsByRater.isEmpty() ? 0f : sum / ratingsByRater.size();
		}
	}

	static final class Item {
		int id;
		int sellerId;
		int catId;
		int subCatId;
		String title;
		String desc;
		String price;
		boolean bargain;
		boolean pending = true;
		boolean deleted;
		String district;
		String town;
		String date;
		int contacts;
		final List<String> pictures = new ArrayList<String>();
	}

	/** A message thread between an item's seller and one buyer. */
	static final class Conversation {
		int id;
		Item item;
		int buyerId;
		int sellerId;
		final List<Message> messages = new ArrayList<Message>();
		final Set<Integer> hiddenFor = new HashSet<Integer>();

		boolean involves(int userId) {
			return userId == buyerId || userId == sellerId;
		}

		Message last() {
			return messages.get(messages.size() - 1);
		}
	}

	static final class Message {
		int seq;
		int fromId;
		String text;
		String date;
		/** Read by the side that did not write it. */
		boolean read;
	}

	/** Thrown for a key that does not fit the user (answered as INVALID USER). */
	private static final class Invalid extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final MarketServer server;
	private final Tree tree;
	private final List<Towns> towns = new ArrayList<Towns>();
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	private final Map<Integer, Conversation> conversations = new LinkedHashMap<Integer, Conversation>();
	private final Set<String> usedShareNumbers = new HashSet<String>();
	private final Set<String> countedInstallDevices = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private int lastUser;
	private int lastItem;
	private int lastConversation;
	private int lastMessage;

	Market(MarketServer server, Tree tree, Towns[] towns) {
		this.server = server;
		this.tree = tree;
		Collections.addAll(this.towns, towns);
		pictures.put(MarketServer.INVITE_PICTURE, solidJpeg(240, 160, 0x2E7D32));
	}

	/** The answer to one endpoint, or null for an unknown one. */
	String call(String name, Map<String, String> p) {
		try {
			switch (name) {
			case "super_categories.php":
				caller(p);
				return server.gson.toJson(tree);
			case "recent_items.php":
				caller(p);
				return list(live(0), p);
			case "items_list.php":
				caller(p);
				return list(live(number(p.get("sub_cat_id"))), p);
			case "my_items.php":
				return myItems(p);
			case "search.php":
				caller(p);
				return list(search(p, false), p);
			case "search_more.php":
				caller(p);
				return list(search(p, true), p);
			case "sponsored_items.php":
				caller(p);
				return list(sponsored(p), p);
			case "item_details.php":
				return itemDetails(p);
			case "contact_seller.php":
				return contactSeller(p);
			case "delete_item.php":
				return deleteItem(p);
			case "rate.php":
				return rate(p);
			case "pay.php":
				return pay(p);
			case "new_item.php":
				return newItem(p);
			case "login.php":
				return login(p);
			case "register.php":
				return register(p);
			case "update_profile.php":
				return updateProfile(p);
			case "check_balance.php":
				return checkBalance(p);
			case "update_gcm.php":
				account(p).gcmId = text(p, "gcm_id");
				return "OK";
			case "campaign_data.php":
				return campaignData(p);
			case "town_list.php":
				return townList(p);
			case "msg_item.php":
				return msgItem(p);
			case "msg_new.php":
				return msgNew(p);
			case "msg_read.php":
				return msgRead(p);
			case "messages.php":
				return messages(p);
			case "msg_delete.php":
				return msgDelete(p);
			case "invite_link.php":
				return inviteLink(p);
			case "friends.php":
				return friends(p);
			default:
				return null;
			}
		} catch (Invalid e) {
			return MarketServer.INVALID;
		}
	}

	/** Mobile money paid: the stand-in's credits go to the user. */
	void credit(int userId, int credits) {
		User user = users.get(userId);
		if (user != null) {
			user.adsLeft += credits;
		}
	}

	String gcmId(int userId) {
		User user = users.get(userId);
		return user == null ? "" : user.gcmId;
	}

	// ---- keys and accounts

	/** The user whose secret the key is; null for an anonymous call (empty or public key). */
	private User caller(Map<String, String> p) throws Invalid {
		String key = text(p, "key");
		if (key.isEmpty() || key.equals("YOUR_API_KEY") || key.equals("YOUR_DEFAULT_KEY")) {
			return null;
		}
		User user = users.get(number(p.get("user_id")));
		if (user == null || !key.equals(user.secret)) {
			throw new Invalid();
		}
		return user;
	}

	/** The caller of a call that needs a signed-up account. */
	private User account(Map<String, String> p) throws Invalid {
		User user = caller(p);
		if (user == null || !user.signedUp) {
			throw new Invalid();
		}
		return user;
	}

	private String login(Map<String, String> p) {
		String phone = digits(p.get("phone_no"));
		if (phone.length() != 12 || !phone.startsWith("256")) {
			return MarketServer.INVALID;
		}
		User user = userByPhone(phone);
		if (user == null) {
			user = new User();
			user.id = ++lastUser;
			user.phone = phone;
			users.put(user.id, user);
		}
		user.secret = newSecret();
		user.showNumber = !"false".equalsIgnoreCase(text(p, "show_no"));
		String gcm = text(p, "gcm_id");
		if (!gcm.isEmpty() && !gcm.equals("null")) {
			user.gcmId = gcm;
		}
		sendCode(user);
		JsonObject o = new JsonObject();
		o.addProperty("username", user.name);
		o.addProperty("user_id", user.id);
		o.addProperty("ads_left", user.adsLeft);
		o.addProperty("secret", user.secret);
		o.addProperty("location", user.location);
		o.addProperty("sub_location", user.subLocation);
		o.addProperty("mmoney", user.mmoney);
		return server.gson.toJson(o);
	}

	private String register(Map<String, String> p) {
		User user = userByPhone(digits(p.get("phone_no")));
		if (user == null) {
			return "FAIL";
		}
		sendCode(user);
		return "OK";
	}

	private String updateProfile(Map<String, String> p) throws Invalid {
		User user = caller(p);
		String code = text(p, "code");
		if (user == null || (code.isEmpty() ? !user.signedUp : !code.equals(user.code))) {
			return MarketServer.INVALID;
		}
		String buy = text(p, "buy");
		if (!buy.isEmpty() && !server.money.request(user.id, number(buy), user.mmoney)) {
			return "FAIL";
		}
		user.signedUp = true;
		user.name = text(p, "user_name").isEmpty() ? user.name : text(p, "user_name");
		user.mmoney = text(p, "mmoney").isEmpty() ? user.mmoney : text(p, "mmoney");
		String district = districtName(text(p, "location"));
		user.location = district == null ? user.location : district;
		user.subLocation = text(p, "sub_location").isEmpty() ? user.subLocation : text(p, "sub_location");
		return "OK";
	}

	private String checkBalance(Map<String, String> p) throws Invalid {
		User user = account(p);
		int unread = 0;
		for (Conversation c : conversations.values()) {
			if (c.involves(user.id) && !c.hiddenFor.contains(user.id)) {
				unread += unread(c, user.id);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("ads_left", user.adsLeft);
		o.addProperty("new_msgs", unread);
		return server.gson.toJson(o);
	}

	// ---- item lists

	/** Live items (paid, not deleted) of a sub-category (0 = all), newest first. */
	private List<Item> live(int subCatId) {
		List<Item> out = new ArrayList<Item>();
		for (Item item : newestFirst()) {
			if (!item.pending && (subCatId == 0 || item.subCatId == subCatId)) {
				out.add(item);
			}
		}
		return out;
	}

	private List<Item> newestFirst() {
		List<Item> out = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (!item.deleted) {
				out.add(item);
			}
		}
		Collections.reverse(out);
		return out;
	}

	private String list(List<Item> list, Map<String, String> p) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Item item : MarketServer.page(list, p)) {
			out.add(itemJson(item));
		}
		return server.join(out);
	}

	private String myItems(Map<String, String> p) throws Invalid {
		User user = caller(p);
		int shopId = number(p.get("shop_id"));
		boolean ownShop = user != null && user.id == shopId;
		List<Item> out = new ArrayList<Item>();
		for (Item item : newestFirst()) {
			if (item.sellerId == shopId && (ownShop || !item.pending)) {
				out.add(item);
			}
		}
		return list(out, p);
	}

	/** search.php and (advanced) search_more.php: text, category filters and sorting. */
	private List<Item> search(Map<String, String> p, boolean advanced) {
		String str = text(p, "str").trim().toLowerCase(Locale.ROOT);
		int catId = advanced ? number(p.get("cat_id")) : 0;
		List<Item> found = new ArrayList<Item>();
		for (Item item : live(number(p.get("sub_cat_id")))) {
			boolean matches = item.title.toLowerCase(Locale.ROOT).contains(str)
					|| item.desc.toLowerCase(Locale.ROOT).contains(str);
			if (matches && (catId == 0 || item.catId == catId)) {
				found.add(item);
			}
		}
		if ("oldest".equals(p.get("sort_date"))) {
			Collections.reverse(found);
		}
		if ("highest".equals(p.get("sort_price"))) {
			found.sort((a, b) -> Double.compare(price(b), price(a)));
		} else if ("lowest".equals(p.get("sort_price"))) {
			found.sort((a, b) -> Double.compare(price(a), price(b)));
		}
		return found;
	}

	private List<Item> sponsored(Map<String, String> p) {
		List<Item> out = live(number(p.get("sub_cat_id")));
		out.sort((a, b) -> b.contacts - a.contacts);
		return out;
	}

	// ---- one item

	private String itemDetails(Map<String, String> p) throws Invalid {
		User user = caller(p);
		Item item = items.get(number(p.get("pk_i_id")));
		if (item == null || item.deleted) {
			return "FAIL";
		}
		User seller = users.get(item.sellerId);
		Conversation thread = user == null ? null : conversationOf(item, user.id);
		Category category = category(item.catId);
		JsonObject d = new JsonObject();
		d.addProperty("description", item.desc);
		d.addProperty("category_id", item.catId);
		d.addProperty("seller_id", item.sellerId);
		d.addProperty("category", category == null ? "" : category.cat_name);
		d.addProperty("thread_id", thread == null ? "0" : String.valueOf(thread.id));
		d.addProperty("sub_category", subName(item.subCatId));
		d.addProperty("sub_category_id", item.subCatId);
		d.addProperty("location", item.town.isEmpty() ? item.district : item.town + ", " + item.district);
		d.addProperty("rating", seller.rating());
		d.addProperty("phone_mobile", seller.showNumber ? seller.phone : "0");
		d.addProperty("url", MarketServer.PICTURE_HOST + "item/" + item.id);
		JsonArray details = new JsonArray();
		details.add(d);
		JsonArray pix = new JsonArray();
		for (String path : item.pictures) {
			JsonObject pic = new JsonObject();
			pic.addProperty("s_path", path);
			pix.add(pic);
		}
		JsonObject o = new JsonObject();
		o.add("items", details);
		o.add("pix", pix);
		return server.gson.toJson(o);
	}

	private String msgItem(Map<String, String> p) {
		// Chat and BuyAction send the key without user_id, so no key can be checked here.
		Item item = items.get(number(p.get("pk_i_id")));
		return item == null ? "" : server.gson.toJson(itemJson(item));
	}

	private String contactSeller(Map<String, String> p) throws Invalid {
		caller(p);
		Item item = items.get(number(p.get("item_id")));
		if (item == null || item.deleted) {
			return "FAIL";
		}
		item.contacts++;
		return "OK";
	}

	private String deleteItem(Map<String, String> p) throws Invalid {
		User user = account(p);
		Item item = items.get(number(p.get("pk_i_id")));
		if (item == null || item.deleted || item.sellerId != user.id) {
			return "FAIL";
		}
		item.deleted = true;
		return "OK";
	}

	private String rate(Map<String, String> p) throws Invalid {
		User user = account(p);
		User seller = users.get(number(p.get("shop_id")));
		float rating;
		try {
			rating = Float.parseFloat(text(p, "rating"));
		} catch (NumberFormatException e) {
			return "FAIL";
		}
		if (seller == null || seller == user || !(rating >= 0 && rating <= 5)) {
			return "FAIL";
		}
		seller.ratingsByRater.put(user.id, rating);
		return "OK";
	}

	private String newItem(Map<String, String> p) throws Invalid {
		User user = account(p);
		int subCatId = number(p.get("sub_cat_id"));
		Category category = categoryOfSub(subCatId);
		String title = text(p, "title").trim();
		String desc = text(p, "desc").trim();
		if (category == null || title.isEmpty() || desc.isEmpty()) {
			return "FAIL";
		}
		int district = number(p.get("location"));
		Item item = new Item();
		item.id = ++lastItem;
		item.sellerId = user.id;
		item.catId = category.fk_i_category_id;
		item.subCatId = subCatId;
		item.title = title;
		item.desc = desc;
		item.price = text(p, "price").trim().isEmpty() ? "0" : text(p, "price").trim();
		item.bargain = "true".equalsIgnoreCase(text(p, "bargain"));
		item.district = district >= 1 && district <= towns.size() ? towns.get(district - 1).district : "";
		item.town = text(p, "sub_location");
		item.date = now();
		for (int n = 1; n <= 4; n++) {
			String base64 = text(p, "image_" + n);
			if (base64.isEmpty()) {
				continue;
			}
			try {
				byte[] jpeg = Base64.getMimeDecoder().decode(base64);
				String path = "pics/" + item.id + "_" + n + ".jpg";
				pictures.put(path, jpeg);
				item.pictures.add(path);
			} catch (IllegalArgumentException e) {
				System.out.println("new_item.php: image_" + n + " is not Base64, skipped");
			}
		}
		items.put(item.id, item);
		return server.gson.toJson(itemJson(item));
	}

	private String pay(Map<String, String> p) throws Invalid {
		User user = account(p);
		Item item = items.get(number(p.get("pk_i_id")));
		String method = text(p, "pay_with");
		String status = "FAILED";
		if (item == null || item.deleted || item.sellerId != user.id) {
			status = "FAILED";
		} else if (!item.pending) {
			status = "OK"; // already live: nothing to pay
		} else if (method.equals("credits") && user.adsLeft > 0) {
			user.adsLeft--;
			item.pending = false;
			status = "OK";
		} else if (method.equals("share")) {
			String number = last9(digits(p.get("share_number")));
			if (number.length() < 9) {
				status = "FAILED";
			} else if (!usedShareNumbers.add(number)) {
				status = "DUPLICATE_NUMBER";
			} else {
				item.pending = false;
				status = "OK";
			}
		}
		JsonObject d = new JsonObject();
		d.addProperty("pk_i_id", text(p, "pk_i_id"));
		d.addProperty("ads_left", user.adsLeft);
		d.addProperty("pay_status", status);
		d.addProperty("pay_method", method);
		JsonArray details = new JsonArray();
		details.add(d);
		JsonObject o = new JsonObject();
		o.add("payment_details", details);
		return server.gson.toJson(o);
	}

	/** The list fields of an item (shared by every item list, new_item.php and msg_item.php). */
	private JsonObject itemJson(Item item) {
		JsonObject o = new JsonObject();
		o.addProperty("pk_i_id", String.valueOf(item.id));
		o.addProperty("item_id", String.valueOf(item.id));
		o.addProperty("s_title", item.title);
		o.addProperty("s_description", item.desc);
		o.addProperty("i_price", item.price);
		o.addProperty("fk_c_currency_code", "UGX");
		o.addProperty("s_path", item.pictures.isEmpty() ? "" : item.pictures.get(0));
		o.addProperty("s_contact_name", users.get(item.sellerId).name);
		o.addProperty("seller_id", item.sellerId);
		o.addProperty("dt_pub_date", item.date);
		o.addProperty("bargain", String.valueOf(item.bargain));
		o.addProperty("pending", item.pending ? "1" : "0");
		return o;
	}

	// ---- messages

	private String msgNew(Map<String, String> p) throws Invalid {
		User user = account(p);
		String text = text(p, "msg");
		String threadId = text(p, "thread_id");
		Item item = items.get(number(p.get("item_id")));
		Conversation c = null;
		if (!text.trim().isEmpty()) {
			if (threadId.isEmpty() || threadId.equals("0")) {
				if (item != null && !item.deleted && item.sellerId != user.id) {
					c = conversationOf(item, user.id);
					c = c != null ? c : newConversation(item, user.id);
				}
			} else {
				c = conversations.get(number(threadId));
				c = c != null && c.involves(user.id) ? c : null;
			}
		}
		JsonObject o = new JsonObject();
		if (c == null) {
			o.addProperty("msg_status", "Failed");
			o.addProperty("thread_id", "0");
		} else {
			Message m = new Message();
			m.seq = ++lastMessage;
			m.fromId = user.id;
			m.text = text;
			m.date = now();
			c.messages.add(m);
			c.hiddenFor.clear();
			o.addProperty("msg_status", "Sent");
			o.addProperty("thread_id", String.valueOf(c.id));
		}
		return server.gson.toJson(o);
	}

	private String msgRead(Map<String, String> p) throws Invalid {
		User user = account(p);
		Conversation c = conversations.get(number(p.get("thread_id")));
		Item item = items.get(number(p.get("item_id")));
		if (c == null && item != null) {
			c = conversationOf(item, user.id); // thread "0" from a screen that had no thread yet
		}
		if (c == null || !c.involves(user.id)) {
			return "";
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (int i = c.messages.size() - 1; i >= 0; i--) {
			Message m = c.messages.get(i);
			boolean bySeller = m.fromId == c.sellerId;
			JsonObject o = new JsonObject();
			o.addProperty("seller_msg", bySeller ? m.text : "");
			o.addProperty("buyer_msg", bySeller ? "" : m.text);
			o.addProperty("from_user", users.get(m.fromId).name);
			out.add(o);
			if (m.fromId != user.id) {
				m.read = true;
			}
		}
		return server.join(out);
	}

	private String messages(Map<String, String> p) throws Invalid {
		User user = account(p);
		List<Conversation> mine = new ArrayList<Conversation>();
		for (Conversation c : conversations.values()) {
			if (c.involves(user.id) && !c.hiddenFor.contains(user.id) && !c.messages.isEmpty()) {
				mine.add(c);
			}
		}
		mine.sort((a, b) -> b.last().seq - a.last().seq);
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Conversation c : MarketServer.page(mine, p)) {
			Message last = c.last();
			JsonObject o = itemJson(c.item);
			o.addProperty("thread_id", String.valueOf(c.id));
			o.addProperty("msg", last.text);
			o.addProperty("msg_status", unread(c, user.id) > 0 ? "Unread" : "Read");
			o.addProperty("s_contact_name", users.get(user.id == c.buyerId ? c.sellerId : c.buyerId).name);
			o.addProperty("from_user", users.get(last.fromId).name);
			o.addProperty("dated", last.date);
			out.add(o);
		}
		return server.join(out);
	}

	private String msgDelete(Map<String, String> p) throws Invalid {
		User user = account(p);
		Conversation c = conversations.get(number(p.get("msg_thread_id")));
		if (c == null || !c.involves(user.id)) {
			return "FAIL";
		}
		c.hiddenFor.add(user.id);
		for (Message m : c.messages) {
			m.read = m.read || m.fromId != user.id;
		}
		return "OK";
	}

	private Conversation conversationOf(Item item, int buyerId) {
		for (Conversation c : conversations.values()) {
			if (c.item == item && c.buyerId == buyerId) {
				return c;
			}
		}
		return null;
	}

	private Conversation newConversation(Item item, int buyerId) {
		Conversation c = new Conversation();
		c.id = ++lastConversation;
		c.item = item;
		c.buyerId = buyerId;
		c.sellerId = item.sellerId;
		conversations.put(c.id, c);
		return c;
	}

	private static int unread(Conversation c, int userId) {
		int n = 0;
		for (Message m : c.messages) {
			n += !m.read && m.fromId != userId ? 1 : 0;
		}
		return n;
	}

	// ---- friends, invites, installs, towns

	private String friends(Map<String, String> p) throws Invalid {
		User user = account(p);
		Set<String> numbers = new HashSet<String>();
		for (String number : text(p, "numbers").split(",")) {
			String d = digits(number);
			if (d.length() >= 9) {
				numbers.add(last9(d));
			}
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (User friend : users.values()) {
			if (!friend.signedUp || friend.id == user.id || !numbers.contains(last9(friend.phone))) {
				continue;
			}
			JsonArray list = new JsonArray();
			for (Item item : live(0)) {
				if (item.sellerId == friend.id) {
					list.add(itemJson(item));
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("user_id", friend.id);
			o.addProperty("user_name", friend.name);
			o.addProperty("total_items", String.valueOf(list.size()));
			o.addProperty("s_contact_name", friend.name);
			o.add("items", list);
			out.add(o);
		}
		return server.array(out);
	}

	private String inviteLink(Map<String, String> p) throws Invalid {
		User user = account(p);
		int limit = MarketServer.INVITE_LIMIT;
		JsonObject o = new JsonObject();
		o.addProperty("link", "https://play.google.com/store/apps/details?id=com.obsaren&referrer=inviter%3D" + user.id);
		o.addProperty("app_name", "Obsaren");
		o.addProperty("title", "Invite friends, win airtime");
		o.addProperty("invite_limit", limit);
		o.addProperty("win_amount", "5,000 UGX");
		o.addProperty("image", MarketServer.INVITE_PICTURE);
		o.addProperty("stage1", "Share your link: when " + limit + " friends install Obsaren you win airtime.");
		o.addProperty("stage2", "Good start! Keep inviting until " + limit + " friends have installed.");
		o.addProperty("stage3", "Well done! Your airtime is on its way.");
		o.addProperty("current_stage", user.invites == 0 ? 1 : user.invites < limit ? 2 : 3);
		o.addProperty("invites_left", Math.max(0, limit - user.invites));
		o.addProperty("share_img", MarketServer.PICTURE_HOST + MarketServer.INVITE_PICTURE);
		return server.gson.toJson(o);
	}

	private String campaignData(Map<String, String> p) throws Invalid {
		User installer = caller(p);
		String inviterId = p.get("inviter");
		if (inviterId == null && p.containsKey("referrer")) {
			// a referrer that arrived as one encoded value: "inviter=5&utm_source=x"
			for (String pair : text(p, "referrer").split("&")) {
				if (pair.startsWith("inviter=")) {
					inviterId = pair.substring(8);
				}
			}
		}
		User inviter = users.get(number(inviterId));
		String device = text(p, "device_id");
		if (inviter != null && inviter != installer && countedInstallDevices.add(device)) {
			inviter.invites++;
		}
		return "OK";
	}

	private String townList(Map<String, String> p) throws Invalid {
		caller(p);
		int id = number(p.get("district_id"));
		return id >= 0 && id < towns.size() ? server.gson.toJson(towns.get(id).towns) : "[]";
	}

	// ---- helpers

	/** A district name from a 0-based index into the district list or from a name; null if none. */
	private String districtName(String value) {
		if (value.matches("-?\\d+")) {
			int i = Integer.parseInt(value);
			return i >= 0 && i < towns.size() ? towns.get(i).district : null;
		}
		for (Towns t : towns) {
			if (t.district.equalsIgnoreCase(value.trim())) {
				return t.district;
			}
		}
		return value.trim().isEmpty() ? null : value.trim();
	}

	private Category category(int catId) {
		for (Category c : tree.categories) {
			if (c.fk_i_category_id == catId) {
				return c;
			}
		}
		return null;
	}

	private Category categoryOfSub(int subCatId) {
		for (Category c : tree.categories) {
			for (Sub s : c.sub_categories) {
				if (s.pk_i_id != null && s.pk_i_id == subCatId) {
					return c;
				}
			}
		}
		return null;
	}

	private String subName(int subCatId) {
		for (Category c : tree.categories) {
			for (Sub s : c.sub_categories) {
				if (s.pk_i_id != null && s.pk_i_id == subCatId) {
					return s.s_name;
				}
			}
		}
		return "";
	}

	private User userByPhone(String phone) {
		for (User user : users.values()) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	private void sendCode(User user) {
		user.code = String.valueOf(1000 + random.nextInt(9000));
		server.sms.sendCode(user.phone, user.code);
	}

	private String newSecret() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	private static double price(Item item) {
		try {
			return Double.parseDouble(item.price.replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now() {
		return LocalDateTime.now().format(DATE);
	}

	static String text(Map<String, String> p, String key) {
		String value = p.get(key);
		return value == null ? "" : value;
	}

	/** A whole number from a parameter; 0 when absent or not a number. */
	static int number(String value) {
		try {
			return value == null ? 0 : (int) Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String digits(String value) {
		return value == null ? "" : value.replaceAll("[^0-9]", "");
	}

	static String last9(String digits) {
		return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
	}

	private static byte[] solidJpeg(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image, "jpg", out)) {
				throw new IOException("no JPEG writer");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
