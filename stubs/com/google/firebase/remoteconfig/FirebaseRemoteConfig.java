/*
 * Stand-in for Firebase Remote Config, which no registry serves. fetchAndActivate fetches a JSON
 * object of values from the URL in the system property "remoteconfig.url". With no URL, or when
 * the fetch fails, the task fails and the getters give "", 0 and false.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches on every call from a URL given as a system property, not from the Firebase backend.
 */
public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "remoteconfig.url";

    private static FirebaseRemoteConfig instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile JSONObject values = new JSONObject();
    private volatile long fetchTimeoutSeconds = 60;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        fetchTimeoutSeconds = settings.getFetchTimeoutInSeconds();
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(executor, () -> {
            // Every fetch first clears the values, so a failed fetch leaves the getters at their
            // defaults, unlike Firebase, which keeps the last activated values.
            values = new JSONObject();
            String address = System.getProperty(URL_PROPERTY, "");
            if (address.isEmpty()) {
                throw new IOException("no remote config URL is set in " + URL_PROPERTY);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout((int) (fetchTimeoutSeconds * 1000));
            connection.setReadTimeout((int) (fetchTimeoutSeconds * 1000));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("remote config answered HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                return true;
            } finally {
                connection.disconnect();
            }
        });
    }

    public String getString(String key) {
        return values.optString(key, "");
    }

    public long getLong(String key) {
        return values.optLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }
}
