/*
 * Gives each page the hosting MainActivity and its parsed config, and sends requests by posting
 * the data text (an empty JSON object by default) to the server address joined to the event name
 * by a slash.
 */
package com.eltavel;

import android.support.v4.app.Fragment;

import com.messaging.MessageBus;

import org.json.JSONObject;

/**
 * A page of MainActivity. Requests go to the game server named by "server" in the config.
 */
public class BaseFragment extends Fragment {
    /**
     * Valid only while the fragment is attached, since getActivity gives null otherwise.
     */
    public MainActivity getMainActivity() { return (MainActivity) getActivity(); }

    public JSONObject getConfig() { return getMainActivity().config; }

    public void sendRequest(String event) { sendRequest(event, "{}"); }

    public void sendRequest(String event, String data) {
        MessageBus.send(getConfig().optString("server") + "/" + event, data);
    }

    /**
     * Called by the navigator on the page it leaves.
     */
    public void onDeactivated() {}
}
