// Stand-in for the game server, which cannot be had here: an HTTP server at the
// config's "server" address. It reads prices, rewards and pack counts from the app's config and
// answers each request at /<event> with {"event": ..., "data": {..., "coins": balance}}.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public int coins;
    private final JSONObject config;
    private final HttpServer server;
    /** The index of the slice that the started spin wins, or -1. */
    private int pending = -1;

    public GameServer(int coins) throws Exception {
        this.coins = coins;
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
        URL address = new URL(config.getString("server"));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            JSONObject answer = new JSONObject();
            String event = answer(exchange.getRequestURI().getPath().substring(1), data, answer);
            byte[] body = new JSONObject().put("event", event).put("data", answer.put("coins", coins)).toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String answer(String request, JSONObject data, JSONObject answer) throws JSONException {
        JSONObject wheel = config.getJSONObject("luckyWheel");
        JSONArray items = wheel.getJSONArray("items");
        switch (request) {
            case "start_spin_request":
                int price = wheel.getJSONArray("buttons").getJSONObject(data.getInt("position")).getInt("price");
                if (coins < price) {
                    answer.put("status", "error").put("message", "Not enough coins");
                    return "start_spin_response";
                }
                coins -= price;
                pending = new Random().nextInt(items.length());
                // falls through: the answer is the pending spin
            case "has_spin_request":
                if (pending < 0) {
                    answer.put("hasSpin", false);
                    return "end_spin_response";
                }
                answer.put("status", "ok").put("index", pending);
                return "start_spin_response";
            case "end_spin_request":
                int reward = items.getJSONObject(pending).getInt("reward");
                coins += reward;
                pending = -1;
                answer.put("hasSpin", false).put("message", "You won " + reward + " coins");
                return "end_spin_response";
            case "purchase_exists_request":
                answer.put("purchaseToken", data.get("purchaseToken")).put("purchaseExists", pack(data) != null);
                return "purchase_exists_response";
            case "purchase_consumed_request":
                coins += pack(data).getInt("count");
                answer.put("purchaseToken", data.get("purchaseToken")).put("purchaseConsumed", true);
                return "purchase_consumed_response";
        }
        throw new JSONException("unknown request " + request);
    }

    private JSONObject pack(JSONObject data) throws JSONException {
        JSONArray packs = config.getJSONObject("prices").getJSONArray("coins");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("product_id").equals(data.getString("productId"))) return packs.getJSONObject(i);
        }
        return null;
    }
}
