/*
 * Sends typed messages to a chat endpoint and lists the replies. onCreate reads the bearer key
 * once, and an empty key leaves the screen read-only. send() checks and bumps a per-day counter
 * kept in the default SharedPreferences, then builds the JSON request from the trimmed history
 * before appending the new user message. It posts on a worker thread and hands the reply back to
 * the UI thread. The same daily count decides which sends also show the interstitial. history and
 * adapter are only touched on the UI thread.
 */
package com.selrirex.browserdownloader.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrirex.browserdownloader.Browser.IOUtils;
import com.selrirex.browserdownloader.R;
import com.selrirex.browserdownloader.Unit.RemoteConfigUnit;
import com.selrirex.browserdownloader.ads.ADSUnit;
import com.selrirex.browserdownloader.ads.PurchaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A chat with the chat service, with remote config's key, context length, daily limit and an ad
 * every few messages.
 */
public class ChatActivity extends BDBaseActivity {
    /**
     * SP_CHAT_URL, when set, replaces the resource address of the service. SP_CHAT_DAY holds the
     * yyyyMMdd string of the last counted send, and SP_CHAT_COUNT holds the count for that day.
     */
    private static final String SP_CHAT_URL = "sp_chat_url";
    private static final String SP_CHAT_DAY = "sp_chat_day";
    private static final String SP_CHAT_COUNT = "sp_chat_count";

    /** The conversation as role and content pairs, oldest first. */
    private final List<String[]> history = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText input;
    private TextView status;
    /**
     * Stays null when the product is owned or the key is empty, which is why send() checks it
     * before showing an ad.
     */
    private ADSUnit chatAd;
    /**
     * Sent as the Bearer token by post(); a non-empty value is also what enables sending at all.
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        input = findViewById(R.id.chat_input);
        status = findViewById(R.id.chat_status);
        View send = findViewById(R.id.chat_send);

        // An empty key returns before the ad is created, so no interstitial is ever loaded on this
        // screen.
        key = RemoteConfigUnit.getChatK(this);
        if (TextUtils.isEmpty(key)) {
            showStatus(getString(R.string.chat_unavailable));
            input.setEnabled(false);
            send.setEnabled(false);
            return;
        }
        send.setOnClickListener(v -> send());
        if (!PurchaseUtils.isPurchased(this)) {
            chatAd = new ADSUnit(this, RemoteConfigUnit.getCurrentADType(this), null);
            chatAd.setListener(new ADSUnit.OnADListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdClosed() {
                    // Loading again after each close keeps an interstitial ready for the next
                    // message that hits the ad interval.
                    chatAd.initAd();
                }

                @Override
                public void onAdLoaded() {
                }
            });
            chatAd.initAd();
        }
    }

    private void showStatus(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Today's count of sent messages, which a new day starts again from 0.
     */
    private int sentToday(SharedPreferences sp, String today) {
        // A stored day that differs from today reads as 0 without clearing anything; the next send
        // overwrites both keys.
        return today.equals(sp.getString(SP_CHAT_DAY, "")) ? sp.getInt(SP_CHAT_COUNT, 0) : 0;
    }

    private void send() {
        final String text = input.getText().toString().trim();
        if (text.isEmpty()) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A fixed locale keeps the day string comparable whatever the device locale is.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int sent = sentToday(sp, today);
        long perDay = RemoteConfigUnit.getChatMesPerDay(this);
        // The check runs before the increment: with perDay 20 and 20 sent, the 21st is refused. A
        // perDay of 0 refuses every message.
        if (sent >= perDay) {
            showStatus(getString(R.string.chat_limit, (int) perDay));
            return;
        }
        // The message is counted before the request is built or posted, so a failed build or an
        // HTTP error still uses up one of the day's sends.
        sent++;
        sp.edit().putString(SP_CHAT_DAY, today).putInt(SP_CHAT_COUNT, sent).apply();

        final String body;
        try {
            // Built before the user entry is added to history, because buildRequest appends the
            // new text itself; adding it first would send it twice.
            body = buildRequest(text).toString();
        } catch (Exception e) {
            showStatus(getString(R.string.chat_error, e.getMessage()));
            return;
        }
        history.add(new String[]{"user", text});
        adapter.add(getString(R.string.chat_you, text));
        input.setText("");
        status.setVisibility(View.GONE);

        final String url = sp.getString(SP_CHAT_URL, getString(R.string.chat_service_url));
        // Network I/O must stay off the main thread; results return through runOnUiThread because
        // ArrayAdapter and history are modified there only.
        new Thread(() -> {
            try {
                final String reply = post(url, body);
                runOnUiThread(() -> {
                    history.add(new String[]{"assistant", reply});
                    adapter.add(getString(R.string.chat_reply, reply));
                });
            } catch (Exception e) {
                runOnUiThread(() -> showStatus(getString(R.string.chat_error, e.getMessage())));
            }
        }).start();

        // With beforeAd 3 the ad shows after the 3rd, 6th, 9th… message of the day. A value of 0
        // or less disables it and also avoids a modulo by zero.
        long beforeAd = RemoteConfigUnit.getChatMesBeforeAd(this);
        if (chatAd != null && beforeAd > 0 && sent % beforeAd == 0 && !PurchaseUtils.isPurchased(this) && chatAd.isLoaded()) {
            chatAd.showInterstitial();
        }
    }

    /**
     * A chat-completions request: the model, the last context-length messages and the new one.
     */
    private JSONObject buildRequest(String text) throws Exception {
        JSONArray messages = new JSONArray();
        // Context length counts user and assistant entries alike: 10 entries with length 4 gives
        // from = 6, so entries 6–9 plus the new text make 5 messages. Math.max stops from going
        // negative on a short history.
        int from = (int) Math.max(0, history.size() - RemoteConfigUnit.getChatContextLength(this));
        for (int i = from; i < history.size(); i++) {
            messages.put(new JSONObject().put("role", history.get(i)[0]).put("content", history.get(i)[1]));
        }
        messages.put(new JSONObject().put("role", "user").put("content", text));
        return new JSONObject().put("model", getString(R.string.chat_model)).put("messages", messages);
    }

    /**
     * Posts the request and returns the first choice's message; throws on any failure.
     */
    private String post(String url, String body) throws Exception {
        // Waits up to 30 s to connect and 60 s for the reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an exception carrying the code, which the worker
            // thread reports through showStatus.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            String answer;
            try (InputStream in = connection.getInputStream()) {
                answer = new String(IOUtils.readFully(in), StandardCharsets.UTF_8);
            }
            // Takes only the first choice; a missing field throws JSONException and is shown as an
            // error.
            return new JSONObject(answer).getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message").getString("content");
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }
}
