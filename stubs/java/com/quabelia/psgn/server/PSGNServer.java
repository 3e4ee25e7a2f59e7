/*
 * Stand-in for the PSGN server (game server, billing, licence and sign-in services in one): an HTTP server on
 * 127.0.0.1 that answers the SDK's requests from stubs/server/data.json, keeps what is uploaded to it in memory
 * and serves the expansion packages of stubs/server/files/. Billing answers unpaid unless a test calls
 * setBilling; the licence service always refuses.
 */
package com.quabelia.psgn.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSGNServer {
	public static final int PORT = 8765;
	private static HttpServer _server;
	private static JSONObject _data;
	private static String _billing = "unpaid";

	public static void start() throws Exception {
		if (_server != null) return;
		if (_data == null) _data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"));
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring(1);
				byte[] out;
				if (path.startsWith("files/")) {
					File file = new File("stubs/server", path);
					if (!file.isFile()) {
						exchange.sendResponseHeaders(404, -1);
						exchange.close();
						return;
					}
					out = Files.readAllBytes(file.toPath());
				} else {
					String answer;
					try {
						answer = answer(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")), exchange.getRequestHeaders().getFirst("Host")).toString();
					} catch (JSONException e) {
						answer = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
					}
					out = answer.getBytes("UTF-8");
				}
				exchange.sendResponseHeaders(200, out.length);
				exchange.getResponseBody().write(out);
				exchange.close();
			}
		});
		_server.start();
	}

	public static void stop() {
		_server.stop(0);
		_server = null;
	}

	/** "unpaid", "paid" or "cancelled": what the billing service answers to a purchase. */
	public static void setBilling(String state) {
		_billing = state;
	}

	private static JSONObject error(String text) throws JSONException {
		return new JSONObject().put("error", text);
	}

	private static synchronized JSONObject answer(String type, JSONObject request, String host) throws JSONException {
		if (!_data.getString("secret_key").equals(request.optString("secret_key"))) return error("wrong secret key");
		JSONObject players = _data.getJSONObject("players");
		String id = request.optString("player_id", _data.getString("default_player"));
		JSONObject player = players.optJSONObject(id);
		if (player == null) return error("unknown player " + id);
		JSONObject answer = new JSONObject();
		switch (type) {
		case "PSGN_INIT":
		case "PSGN_PLAYER":
			return answer.put("player_data", player);
		case "PSGN_FRIENDS":
			JSONObject friends = new JSONObject();
			JSONArray ids = player.getJSONArray("friends");
			for (int i = 0; i < ids.length(); i++) {
				friends.put(ids.getString(i), players.getJSONObject(ids.getString(i)));
			}
			return answer.put("friend_data", friends);
		case "PSGN_GET_LEADERBOARD_DATA":
			JSONObject board = _data.getJSONObject("leaderboards").optJSONObject(request.optString("leaderboard_id"));
			return board == null ? error("unknown leaderboard") : answer.put("leaderboards", board);
		case "PSGN_GET_IAP_DETAILS":
			return answer.put("iap_details", _data.getJSONArray("products"));
		case "PSGN_GET_SUBSCRIPTIONS":
			return answer.put("subscriptions", player.getString("subscriptions"));
		case "PSGN_SET_GAME_PLAYER_DATA":
			player.put("game_data", request.getJSONObject("game_data"));
			return answer;
		case "PSGN_GET_GAME_PLAYER_DATA":
			return answer.put("player_data", player.getJSONObject("game_data"));
		case "PSGN_CHECK_LICENSE":
			return error("licence refused");
		case "PSGN_PURCHASE":
			String product = request.optString("product_id");
			JSONArray products = _data.getJSONArray("products");
			int p = 0;
			while (p < products.length() && !products.getJSONObject(p).getString("id").equals(product)) p++;
			if (p == products.length()) return error("unknown product " + product);
			if (_billing.equals("unpaid")) return error("payment not made");
			if (_billing.equals("paid")) player.getJSONArray("purchases").put(product);
			return answer.put("status", _billing).put("product_id", product);
		case "PSGN_RESTORE":
			return answer.put("purchases", player.getJSONArray("purchases"));
		case "PSGN_GET_EXPANSIONS":
			JSONArray list = new JSONArray();
			JSONObject regions = _data.getJSONObject("expansions");
			for (Iterator<String> it = regions.keys(); it.hasNext();) {
				String region = it.next();
				JSONArray listed = regions.getJSONArray(region);
				for (int i = 0; i < listed.length() && (request.isNull("region") || region.equals(request.getString("region"))); i++) {
					JSONObject record = new JSONObject(listed.getJSONObject(i).toString());
					list.put(record.put("type", region).put("url", "http://" + host + "/files/" + record.getString("package")));
				}
			}
			return answer.put("expansions", list);
		}
		return error("unknown request " + type);
	}
}
