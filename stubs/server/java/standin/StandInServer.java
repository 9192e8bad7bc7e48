/*
 * STAND-IN for the servers that the app and the push SDK call and that can't be had here:
 * the portal API (menu feed, languages, the flag and avatar images its answers name), the
 * push API (subscription, unsubscription), the operator header API, the read receipt and
 * the update API that the ForceUpdateSdk stand-in asks. HTTP on 127.0.0.1:80 and HTTPS on
 * 127.0.0.1:443 (the key in javax.net.ssl.keyStore); the hosts of TLS_HOSTS refuse plain HTTP.
 * stubs/hosts sends the code's fixed host names here. Each answer is computed from the
 * request and the data of standin-data.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static JSONObject data;
	/** app_id/device_identifier to the subscription's fields */
	public static final Map<String, Map<String, String>> subscriptions = new HashMap<>();
	/** unique_key to lang_code */
	public static final Map<String, String> languages = new HashMap<>();
	/** read receipts, each noti_ref and device_identifier */
	public static final List<Map<String, String>> receipts = new ArrayList<>();
	/** the hosts that the code calls over HTTPS */
	static final List<String> TLS_HOSTS = Arrays.asList("app.example", "push-api.example");
	/** held while an answer is computed; not by stop(), which waits for the answer in hand */
	private static final Object lock = new Object();
	private static HttpServer server;
	private static HttpsServer tls;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in servers listening on 127.0.0.1:80 and :443");
	}

	/** Starts the server once in this JVM. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		subscriptions.clear();
		languages.clear();
		receipts.clear();
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		try {
			tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		tls.createContext("/", StandInServer::handle);
		tls.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			tls.stop(0);
		}
		server = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!(ex instanceof HttpsExchange) && TLS_HOSTS.contains(ex.getRequestHeaders().getFirst("Host").split(":")[0])) {
				send(ex, 403, "text/plain", "HTTPS only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Object answer;
			synchronized (lock) {
				answer = answer(path, q, ex.getRequestHeaders().getFirst("unique_key"));
			}
			if (answer == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof Color) {
				BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 48; x++)
					for (int y = 0; y < 48; y++)
						image.setRGB(x, y, ((Color) answer).getRGB());
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
			} else {
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Object answer(String path, Map<String, String> q, String uniqueKey) throws JSONException {
		switch (path) {
			case "/service_pro/hlife_app/v1/menu":
				return feed(q.getOrDefault("msisdn", ""), uniqueKey);
			case "/service_pro/hlife_app/v1/language":
				return language(q);
			case "/api/subscription/android":
				return subscribe(q);
			case "/api/unsubscription/android":
				return unsubscribe(q);
			case "/api/services/get_header":
				String msisdn = data.optString("operator_msisdn");
				return msisdn.isEmpty()
						? new JSONObject().put("header", new JSONObject().put("code", "404").put("message", "Not on the operator's network"))
						: new JSONObject().put("header", new JSONObject().put("code", "200")).put("data", new JSONObject().put("msisdn", msisdn));
			case "/api/notification/accept":
				Map<String, String> receipt = new HashMap<>();
				receipt.put("noti_ref", q.get("noti_ref"));
				receipt.put("device_identifier", q.get("device_identifier"));
				receipts.add(receipt);
				return status(0, null);
			case "/api/version":
				JSONObject app = find(data.getJSONArray("apps"), "package", q.get("package"));
				return app == null ? null : new JSONObject().put("version_code", app.getInt("version_code")).put("force", app.getBoolean("force"));
		}
		if (path.startsWith("/images/") && path.endsWith(".png")) {
			String[] parts = path.substring("/images/".length(), path.length() - 4).split("/");
			JSONObject item = "flag".equals(parts[0]) ? find(data.getJSONArray("languages"), "lang_code", parts[1])
					: "avatar".equals(parts[0]) ? subscriber(parts[1]) : null;
			return item == null ? null : Color.decode(item.getString("color"));
		}
		return null;
	}

	private static JSONObject feed(String msisdn, String uniqueKey) throws JSONException {
		JSONObject subscriber = find(data.getJSONArray("subscribers"), "msisdn", msisdn);
		String site = data.getString("site");
		JSONObject person = subscriber != null ? subscriber : data.getJSONObject("guest");
		JSONObject profile = new JSONObject()
				.put("avatar_src", data.getString("images") + "/avatar/" + (subscriber != null ? msisdn : "guest") + ".png")
				.put("fullname", person.getString("fullname"))
				.put("msisdn", subscriber != null ? "0" + msisdn.substring(2) : "-")
				.put("balance", person.getString("balance"))
				.put("avatar_url", site + "/profile/avatar")
				.put("profile_url", site + "/profile")
				.put("profile_param", "profile")
				.put("profile_title", "My profile");
		JSONArray menus = new JSONArray();
		JSONArray items = data.getJSONArray("menus");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			menus.put(new JSONObject().put("title", item.getString("title"))
					.put("url", site + item.getString("path")).put("param", item.getString("param")));
		}
		String queryString = "msisdn=" + msisdn + "&unique_key=" + uniqueKey + "&lang=" + langOf(uniqueKey);
		return new JSONObject().put("response", new JSONObject().put("code", "200")
				.put("query_string", queryString).put("profile", profile).put("menus", menus));
	}

	private static JSONObject language(Map<String, String> q) throws JSONException {
		String key = q.get("unique_key");
		JSONObject response = new JSONObject().put("code", "200");
		switch (q.getOrDefault("method", "")) {
			case "get_lang":
				response.put("data", lang(find(data.getJSONArray("languages"), "lang_code", langOf(key))));
				break;
			case "get_list":
				JSONArray list = new JSONArray();
				JSONArray all = data.getJSONArray("languages");
				for (int i = 0; i < all.length(); i++)
					list.put(lang(all.getJSONObject(i)));
				response.put("data", list);
				break;
			case "set_lang":
				JSONObject chosen = find(data.getJSONArray("languages"), "lang_code", q.get("lang_code"));
				if (chosen == null)
					return new JSONObject().put("response", new JSONObject().put("code", "400")
							.put("message", "Unknown language: " + q.get("lang_code")));
				languages.put(key, chosen.getString("lang_code"));
				response.put("data", lang(chosen));
				break;
			default:
				return null;
		}
		return new JSONObject().put("response", response);
	}

	private static JSONObject subscribe(Map<String, String> q) throws JSONException {
		for (String field : new String[] { "app_id", "device_identifier", "device_token", "msisdn", "status" }) {
			if (q.getOrDefault(field, "").isEmpty())
				return status(1, "Missing " + field);
		}
		subscriptions.put(q.get("app_id") + "/" + q.get("device_identifier"), q);
		return status(0, null);
	}

	private static JSONObject unsubscribe(Map<String, String> q) throws JSONException {
		if (subscriptions.remove(q.get("app_id") + "/" + q.get("device_identifier")) == null)
			return status(2, "Not subscribed");
		return status(0, null);
	}

	private static JSONObject status(int code, String msg) throws JSONException {
		JSONObject answer = new JSONObject().put("status", new JSONObject().put("code", code));
		return msg == null ? answer : answer.put("error", new JSONObject().put("msg", msg));
	}

	private static String langOf(String uniqueKey) {
		String lang = languages.get(uniqueKey);
		return lang != null ? lang : data.optString("default_lang");
	}

	private static JSONObject lang(JSONObject language) throws JSONException {
		return new JSONObject().put("lang_code", language.getString("lang_code"))
				.put("lang_title", language.getString("lang_title"))
				.put("icon", data.getString("images") + "/flag/" + language.getString("lang_code") + ".png");
	}

	private static JSONObject subscriber(String msisdn) throws JSONException {
		return "guest".equals(msisdn) ? data.getJSONObject("guest") : find(data.getJSONArray("subscribers"), "msisdn", msisdn);
	}

	private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString(key).equals(value))
				return items.getJSONObject(i);
		}
		return null;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return q;
		for (String pair : query.split("&")) {
			int idx = pair.indexOf('=');
			String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8");
			q.put(name, idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
