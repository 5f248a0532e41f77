/*
 * Shows a prize wheel built from the "luckyWheel" config, with a list of paid spin buttons under
 * it. A tap sends start_spin_request if the player has enough coins and otherwise opens page 2.
 * Spins are driven by MessageBus replies: start_spin_response passes the server's index to the
 * wheel, the wheel's selected-item callback sends end_spin_request, and end_spin_response sets the
 * spinning flag again. The click listener and the message handler share the spinning flag, and the
 * fragment only listens for replies between onResume and onPause.
 */
package com.eltavel.luckywheel;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltavel.BaseFragment;
import com.eltavel.R;
import com.eltavel.SpacingDecoration;
import com.messaging.MessageBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rubikstudio.library.LuckyWheelView;

public class LuckyWheelFragment extends BaseFragment implements MessageBus.Listener {
    /**
     * Set in onViewCreated; onMessage and onPause use it and so rely on the view having been
     * created first.
     */
    LuckyWheelView wheel;
    /**
     * Set true as soon as a spin is requested, and cleared by a failed start or by an end response
     * whose hasSpin is false; while true, button taps are ignored.
     */
    boolean spinning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lucky_wheel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wheel = view.findViewById(R.id.luckyWheel);
        JSONObject wheelJson = getConfig().optJSONObject("luckyWheel");
        JSONArray itemsJson = wheelJson.optJSONArray("items");
        List<rubikstudio.library.a.a_2> items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject jsonItem = itemsJson.optJSONObject(i);
            rubikstudio.library.a.a_2 item = new rubikstudio.library.a.a_2();
            // A missing reward becomes 0; %d uses the default locale, so a reward of 150 is shown
            // as "150" in locales with Latin digits.
            int reward = jsonItem.optInt("reward", 0);
            item.a = String.format(Locale.getDefault(), "%d", reward);
            item.b = R.drawable.ic_coin;
            item.c = Color.parseColor(jsonItem.optString("color", ""));
            items.add(item);
        }
        wheel.setData(items);
        // optInt gives 0 when numOfRotate is absent.
        wheel.setRound(wheelJson.optInt("numOfRotate"));

        wheel.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void a(int index) {
                sendRequest("end_spin_request");
            }
        });

        RecyclerView buttonsList = view.findViewById(R.id.lucky_wheel_recycler);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        buttonsList.setLayoutManager(manager);
        JSONArray buttons = wheelJson.optJSONArray("buttons");
        WheelButtonAdapter adapter = new WheelButtonAdapter(buttons);
        buttonsList.setAdapter(adapter);
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.lucky_wheel_button_vertical_spacing);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.lucky_wheel_button_vertical_spacing);
        SpacingDecoration spacing = new SpacingDecoration(horizontalSpacing, verticalSpacing);
        buttonsList.addItemDecoration(spacing);
    }

    @Override
    public void onMessage(String event, JSONObject data) {
        // Events other than the two below are ignored.
        switch (event) {
            case "start_spin_response":
                String startSpinMessage = data.optString("message", "");
                // A missing or empty message shows nothing.
                if (!startSpinMessage.isEmpty()) {
                    getMainActivity().showMessage(startSpinMessage);
                }
                // Only the exact status "ok" starts the wheel; any other or missing status clears
                // the flag so the buttons respond again.
                if (data.optString("status").equals("ok")) {
                    int index = data.optInt("index");
                    // The server index is shifted by one before it is passed to the wheel, so an
                    // index of 0 is passed as 1.
                    wheel.b(index + 1);
                    setSpinning(true);
                } else {
                    setSpinning(false);
                }
                break;
            case "end_spin_response":
                String endSpinMessage = data.optString("message", "");
                if (!endSpinMessage.isEmpty()) {
                    getMainActivity().showMessage(endSpinMessage);
                }
                // The flag takes the value of hasSpin, which is false when the key is absent.
                setSpinning(data.optBoolean("hasSpin"));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        setHasOptionsMenu(false);
        // Registered before the request below is sent, so the reply can reach onMessage.
        MessageBus.register(this);
        sendRequest("has_spin_request");
    }

    @Override
    public void onPause() {
        super.onPause();
        wheel.a();
        // From here on this fragment receives no bus messages until the next onResume.
        MessageBus.unregister(this);
    }

    private boolean isSpinning() { return spinning; }

    private void setSpinning(boolean b) { spinning = b; }

    /**
     * Caches the three views of one spin button row so binding needs no lookups.
     */
    private class WheelButtonHolder extends RecyclerView.ViewHolder {
        public View button;
        public TextView priceView;
        public TextView attemptView;

        private WheelButtonHolder(View view) {
            super(view);

            button = view.findViewById(R.id.lucky_wheel_button);
            attemptView = view.findViewById(R.id.lucky_wheel_attempt);
            priceView = view.findViewById(R.id.lucky_wheel_price);
        }
    }

    /**
     * One row per entry of the config's "buttons" array, in array order.
     */
    public class WheelButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final JSONArray buttons;

        WheelButtonAdapter(JSONArray array) {
            buttons = array;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.lucky_wheel_button, parent,false);
            return new WheelButtonHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final WheelButtonHolder holder = (WheelButtonHolder) viewHolder;
            JSONObject button = buttons.optJSONObject(position);
            // A missing attempt or price shows as 0.
            int attempt = button.optInt("attempt");
            holder.attemptView.setText(String.format(Locale.getDefault(), "%d", attempt));
            
            int price = button.optInt("price");
            holder.priceView.setText(String.format(Locale.getDefault(), "%d", price));
            
            // Each bind replaces the listener, so a recycled row acts for its new entry.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isSpinning()) {
                        // The position is read at click time rather than taken from the bind, so
                        // the request names the entry that the row shows now.
                        int position = holder.getAdapterPosition();
                        JSONObject button = buttons.optJSONObject(position);
                        int price = button.optInt("price");
                        int quantity = getMainActivity().getCoinManager().getCoins();
                        // Equal coins are enough: with 150 coins and a price of 150 the spin is
                        // requested, while 100 coins open page 2 instead.
                        if (quantity >= price) {
                            // Builds the request body by hand; position 1 gives {"position": 1}.
                            String params = String.format("{\"position\": %s}", position);
                            sendRequest("start_spin_request", params);
                            // Set before any reply arrives, so a second tap while the request is
                            // pending is ignored.
                            setSpinning(true);
                        } else {
                            getMainActivity().getNavigator().openPage(2);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() { return buttons.length(); }
    }
}
