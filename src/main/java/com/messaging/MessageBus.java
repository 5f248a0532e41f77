/*
 * Listeners live in one static list. send() queues an HTTP POST of the data text on a
 * single-thread executor, reads the whole reply as JSON and posts its event and data to every
 * listener on the main looper. Failures are only logged, so no listener hears of them.
 */
package com.messaging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The client side of the game server connection. Requests go out in order on one background
 * thread; each answer {"event": ..., "data": {...}} reaches the registered listeners on the main
 * thread.
 */
public class MessageBus {
    public interface Listener {
        void onMessage(String event, JSONObject data);
    }

    private static final List<Listener> listeners = new ArrayList<>();
    private static final Executor sender = Executors.newSingleThreadExecutor();

    public static void register(Listener listener) { listeners.add(listener); }

    public static void unregister(Listener listener) { listeners.remove(listener); }

    public static void send(String url, String data) {
        // Bound to the main looper, so send() may be called from any thread.
        Handler main = new Handler(Looper.getMainLooper());
        sender.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.getOutputStream().write(data.getBytes("UTF-8"));
                JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                main.post(() -> {
                    // Iterating over a copy lets a listener register or unregister while being
                    // called without breaking the loop.
                    for (Listener listener : new ArrayList<>(listeners)) {
                        listener.onMessage(answer.optString("event"), answer.optJSONObject("data"));
                    }
                });
            } catch (Exception e) {
                // Connection errors, an error status (which makes getInputStream throw) and a
                // reply that is not JSON all end here.
                Log.w("MessageBus", url, e);
            }
        });
    }
}
