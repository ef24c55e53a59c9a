package com.obsaren.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's backend replacement: one plain HTTP server on
 * com.sun.net.httpserver, started in-process by the tests and the start example, with all state in
 * memory. It answers {@code NAME.php} calls routed by the last path segment of the request path,
 * and serves the stored pictures to the app's picture downloads, which reach it as proxy requests
 * with an absolute URI ({@code GET http://market.example/pics/3_1.jpg}). Chat asks for
 * kadeal + "/msg_new.php": the app's Apache HttpClient collapses that double slash before sending,
 * which matters because the JDK server refuses (400) a request line that starts with "//".
 *
 * <p>Stand-ins that are not rebuilt: the SMS gateway ({@link SmsGateway}) and mobile money
 * ({@link MobileMoney}). No push messages are sent.
 *
 * <p>Public API for tests and the start example: {@link #start(int)}, {@link #stop()},
 * {@link #lastCode(String)}, {@link #markPaid(int)}, {@link #gcmId(int)}.
 */
public final class MarketServer {
	static final String INVALID = "INVALID USER";
	static final String PICTURE_HOST = "http://market.example/";
	static final String INVITE_PICTURE = "pics/invite.jpg";
	static final int INVITE_LIMIT = 3;

	final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	final SmsGateway sms = new SmsGateway();
	final MobileMoney money = new MobileMoney();
	final Market market;
	private final HttpServer http;
	private final ExecutorService pool;

	private MarketServer(int port) throws IOException {
		Market.Tree tree = gson.fromJson(resource("categories.json"), Market.Tree.class);
		Market.Towns[] towns = gson.fromJson(resource("towns.json"), Market.Towns[].class);
		market = new Market(this, tree, towns);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "market-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts the server on the loopback interface at the given port. */
	public static MarketServer start(int port) throws IOException {
		MarketServer server = new MarketServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last sign-up code the SMS stand-in "sent" to this number (any formatting), or null. */
	public String lastCode(String phone) {
		return sms.lastCode(Market.digits(phone));
	}

	/** Mobile-money stand-in: marks the user's pending purchases paid and adds their credits. */
	public void markPaid(int userId) {
		synchronized (market) {
			market.credit(userId, money.markPaid(userId));
		}
	}

	/** GCM stand-in: the registration id that update_gcm.php stored for the user ("" when none). */
	public String gcmId(int userId) {
		synchronized (market) {
			return market.gcmId(userId);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			path = path == null ? "/" : path;
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.endsWith(".php")) {
				Map<String, String> params = params(ex);
				String answer;
				synchronized (market) {
					answer = market.call(name, params);
				}
				if (answer == null) {
					send(ex, 404, "text/plain", "unknown endpoint " + name);
				} else {
					send(ex, 200, "text/plain; charset=UTF-8", answer);
				}
			} else {
				byte[] picture = null;
				if ("GET".equals(ex.getRequestMethod())) {
					synchronized (market) {
						picture = market.pictures.get(path.substring(1));
					}
				}
				if (picture == null) {
					send(ex, 404, "text/plain", "no picture " + path);
				} else {
					ex.getResponseHeaders().set("Content-Type", "image/jpeg");
					ex.sendResponseHeaders(200, picture.length);
					ex.getResponseBody().write(picture);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
		}
	}

	/** Query parameters, plus the form fields of a POST (decoded in the charset it names). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decodeInto(params, ex.getRequestURI().getRawQuery(), "UTF-8");
		if ("POST".equals(ex.getRequestMethod())) {
			String charset = "UTF-8";
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			}
			byte[] body = readAll(ex.getRequestBody());
			decodeInto(params, new String(body, StandardCharsets.ISO_8859_1), charset);
		}
		return params;
	}

	private static void decodeInto(Map<String, String> params, String raw, String charset) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key, charset), decode(value, charset));
		}
	}

	private static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A data file from stubs/data, which the build puts on the test classpath. */
	private static String resource(String name) throws IOException {
		ClassLoader loader = MarketServer.class.getClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(name);
		if (in == null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		}
		if (in == null) {
			throw new IOException(name + " is not on the classpath (it lives in stubs/data)");
		}
		try {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	// Small JSON helpers shared with Market.

	String join(List<JsonObject> objects) {
		StringBuilder sb = new StringBuilder();
		for (JsonObject o : objects) {
			sb.append(sb.length() == 0 ? "" : ",").append(gson.toJson(o));
		}
		return sb.toString();
	}

	String array(List<JsonObject> objects) {
		JsonArray array = new JsonArray();
		for (JsonObject o : objects) {
			array.add(o);
		}
		return gson.toJson(array);
	}

	static <T> List<T> page(List<T> list, Map<String, String> p) {
		int start = Math.max(0, Market.number(p.get("start")));
		int stop = p.containsKey("stop") ? Market.number(p.get("stop")) : start + 10;
		stop = Math.min(stop, list.size());
		return start >= stop ? Collections.<T>emptyList() : new ArrayList<T>(list.subList(start, stop));
	}
}
