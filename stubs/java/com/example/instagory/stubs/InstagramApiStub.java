package com.example.instagory.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Instagram API (its v1 REST calls and its OAuth sign-in), served on 127.0.0.1.
 * Every answer is computed from a data set (users, follows, media, tokens; see
 * stubs/instagram-data.json) and from the request. It is not the real service.
 */
public class InstagramApiStub {

	private final HttpServer server;
	private final byte[] placeholder;
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private volatile JSONObject data;

	public InstagramApiStub(JSONObject data) throws IOException, JSONException {
		setData(data);
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(0x9E9E9E));
		graphics.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		placeholder = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the app, such as http://127.0.0.1:40123. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Swaps in another data set; the codes and tokens issued so far are forgotten. */
	public void setData(JSONObject data) throws JSONException {
		this.data = data;
		codes.clear();
		tokens.clear();
		JSONObject given = data.optJSONObject("tokens");
		for (Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext();) {
			String token = keys.next();
			tokens.put(token, given.getString(token));
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/files/")) {
				// Every file path gets the same grey PNG, even when labelled video/mp4, where
				// Instagram's servers return the media itself.
				send(exchange, 200, path.endsWith(".mp4") ? "video/mp4" : "image/png", placeholder);
			} else if (path.startsWith("/oauth/authorize")) {
				// Instagram checks client_id and needs a signed-in user's approval before
				// redirecting. This stub redirects at once, ignores client_id and response_type,
				// and always signs in the data set's signs_in user.
				String code = UUID.randomUUID().toString();
				codes.put(code, data.getString("signs_in"));
				exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
				send(exchange, 302, "text/plain", new byte[0]);
			} else if (path.equals("/oauth/access_token")) {
				Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				// Only the code is checked here; Instagram also required client_id, client_secret,
				// grant_type and a matching redirect_uri, which this stub ignores.
				String userID = form.get("code") == null ? null : codes.remove(form.get("code"));
				if (userID == null) {
					error(exchange, "OAuthException", "Matching code was not found or was already used.");
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.put(token, userID);
				sendJSON(exchange, new JSONObject().put("access_token", token).put("user", user(base, userID)));
			} else if (path.startsWith("/v1/")) {
				String self = query.get("access_token") == null ? null : tokens.get(query.get("access_token"));
				if (self == null)
					error(exchange, "OAuthAccessTokenException", "The access_token provided is invalid.");
				else
					api(exchange, base, path.substring(3).split("/"), query, self);
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** parts is the path after /v1, split at '/': ["", "users", "self", "feed"] and so on. */
	private void api(HttpExchange exchange, String base, String[] parts, Map<String, String> query, String self)
			throws IOException, JSONException {
		String next = base + "/v1" + String.join("/", parts) + "?access_token=" + query.get("access_token");
		int pageSize = data.getInt("page_size");
		if (parts.length == 4 && parts[1].equals("users") && parts[2].equals("self") && parts[3].equals("feed")) {
			List<JSONObject> feed = new ArrayList<JSONObject>();
			List<String> followed = following(self);
			for (JSONObject media : allMedia())
				if (followed.contains(media.getString("user")))
					feed.add(media);
			if (query.containsKey("min_id")) {
				int newer = indexOf(feed, query.get("min_id"));
				feed = feed.subList(0, newer < 0 ? feed.size() : newer);
			}
			sendMediaPage(exchange, base, self, feed, query, pageSize, next);
		} else if (parts.length == 4 && parts[1].equals("users") && parts[2].equals("self")
				&& parts[3].equals("follows")) {
			List<String> followed = following(self);
			int from = query.containsKey("cursor") ? Integer.parseInt(query.get("cursor")) : 0;
			int to = Math.min(followed.size(), from + pageSize);
			JSONArray users = new JSONArray();
			for (String id : followed.subList(Math.min(from, to), to))
				users.put(user(base, id).put("id", userData(id).get("id")));
			sendJSON(exchange, page(users, to < followed.size() ? next + "&cursor=" + to : null));
		} else if (parts.length == 5 && parts[1].equals("users") && parts[3].equals("media")
				&& parts[4].equals("recent")) {
			String owner = parts[2].equals("self") ? self : parts[2];
			List<JSONObject> recent = new ArrayList<JSONObject>();
			for (JSONObject media : allMedia())
				if (media.getString("user").equals(owner))
					recent.add(media);
			int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : pageSize;
			sendMediaPage(exchange, base, self, recent, query, count, next + "&count=" + count);
		} else if (parts.length == 4 && parts[1].equals("media")
				&& (parts[3].equals("comments") || parts[3].equals("likes"))) {
			JSONObject media = null;
			for (JSONObject candidate : allMedia())
				if (candidate.getString("id").equals(parts[2]))
					media = candidate;
			if (media == null) {
				error(exchange, "APINotFoundError", "invalid media id");
				return;
			}
			sendJSON(exchange, page(parts[3].equals("comments") ? comments(base, media) : likers(base, media), null));
		} else {
			error(exchange, "APINotFoundError", "this request does not exist");
		}
	}

	/** One page of media, newest first, starting after max_id when it is given. */
	private void sendMediaPage(HttpExchange exchange, String base, String self, List<JSONObject> media,
			Map<String, String> query, int size, String next) throws IOException, JSONException {
		int from = query.containsKey("max_id") ? indexOf(media, query.get("max_id")) + 1 : 0;
		int to = Math.min(media.size(), from + size);
		JSONArray page = new JSONArray();
		for (JSONObject item : media.subList(from, to))
			page.put(mediaJSON(base, self, item));
		sendJSON(exchange, page(page, to < media.size() ? next + "&max_id=" + media.get(to - 1).getString("id") : null));
	}

	/** The data set's media, newest (smallest age) first. */
	private List<JSONObject> allMedia() throws JSONException {
		JSONArray media = data.getJSONArray("media");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < media.length(); i++)
			list.add(media.getJSONObject(i));
		list.sort((a, b) -> Long.compare(a.optLong("age"), b.optLong("age")));
		return list;
	}

	private static int indexOf(List<JSONObject> media, String id) {
		for (int i = 0; i < media.size(); i++)
			if (media.get(i).optString("id").equals(id))
				return i;
		return -1;
	}

	private List<String> following(String userID) throws JSONException {
		List<String> ids = new ArrayList<String>();
		JSONArray followed = data.getJSONObject("follows").optJSONArray(userID);
		for (int i = 0; followed != null && i < followed.length(); i++)
			ids.add(followed.getString(i));
		return ids;
	}

	/** The data set's entry of a user; ids are compared as text, a number and its digits alike. */
	private JSONObject userData(String userID) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("id").equals(userID))
				return users.getJSONObject(i);
		throw new JSONException("no user " + userID);
	}

	private JSONObject user(String base, String userID) throws JSONException {
		JSONObject user = userData(userID);
		return new JSONObject().put("id", userID).put("username", user.getString("username"))
				.put("full_name", user.optString("full_name"))
				.put("profile_picture", base + "/files/user_" + userID + ".png");
	}

	private String createdTime(JSONObject item) {
		return String.valueOf(System.currentTimeMillis() / 1000L - item.optLong("age"));
	}

	private JSONArray comments(String base, JSONObject media) throws JSONException {
		JSONArray given = media.optJSONArray("comments");
		JSONArray comments = new JSONArray();
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject comment = given.getJSONObject(i);
			comments.put(new JSONObject().put("id", media.getString("id") + "_c" + i)
					.put("text", comment.getString("text")).put("created_time", createdTime(comment))
					.put("from", user(base, comment.getString("from"))));
		}
		return comments;
	}

	private JSONArray likers(String base, JSONObject media) throws JSONException {
		JSONArray given = media.optJSONArray("likes");
		JSONArray likers = new JSONArray();
		for (int i = 0; given != null && i < given.length(); i++)
			likers.put(user(base, given.getString(i)));
		return likers;
	}

	private JSONObject mediaJSON(String base, String self, JSONObject item) throws JSONException {
		String id = item.getString("id");
		String type = item.optString("type", "image");
		JSONObject picture = new JSONObject().put("url", base + "/files/" + id + ".png").put("width", 640)
				.put("height", 640);
		JSONArray likes = item.optJSONArray("likes");
		boolean liked = false;
		for (int i = 0; likes != null && i < likes.length(); i++)
			liked |= likes.getString(i).equals(self);
		JSONArray comments = comments(base, item);
		JSONObject media = new JSONObject().put("id", id).put("type", type).put("link", base + "/p/" + id + "/")
				.put("created_time", createdTime(item)).put("user", user(base, item.getString("user")))
				.put("caption", item.isNull("caption") ? JSONObject.NULL
						: new JSONObject().put("text", item.getString("caption")))
				.put("user_has_liked", liked).put("likes", new JSONObject().put("count", likers(base, item).length()))
				.put("images", new JSONObject().put("standard_resolution", picture))
				.put("comments", new JSONObject().put("count", comments.length()).put("data", comments));
		if (type.equals("video"))
			media.put("videos", new JSONObject().put("standard_resolution", new JSONObject()
					.put("url", base + "/files/" + id + ".mp4").put("width", 640).put("height", 640)));
		return media;
	}

	private static JSONObject page(JSONArray items, String nextURL) throws JSONException {
		JSONObject pagination = new JSONObject();
		if (nextURL != null)
			pagination.put("next_url", nextURL);
		return new JSONObject().put("pagination", pagination).put("meta", new JSONObject().put("code", 200))
				.put("data", items);
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	private static void error(HttpExchange exchange, String type, String message) throws IOException {
		try {
			send(exchange, 400, "application/json", new JSONObject().put("code", 400).put("error_type", type)
					.put("error_message", message).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void sendJSON(HttpExchange exchange, JSONObject body) throws IOException {
		send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
