package com.guanelfi.testpilot15;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Utils;

/**
 * Posts the last 12 hours of usage events for the configured packages to the configured endpoint.
 * Returns true when done or when nothing is configured, false on any failure.
 */
public final class UsageSyncWorker implements Callable<Boolean> {
    private final Context context;

    public UsageSyncWorker(Context context) {
        this.context = context;
    }

    @Override
    public Boolean call() {
        String collection = PreferenceManager.getDefaultSharedPreferences(context).getString("collection", null);
        // No saved "collection" means collection was stopped, which counts as success.
        if (collection == null) {
            return true;
        }
        try {
            JSONObject body = new JSONObject(collection);
            JSONArray packages = body.optJSONArray("packages");
            HashSet names = new HashSet();
            // A missing "packages" array leaves the set empty, so an empty events list is posted.
            for (int i = 0; packages != null && i < packages.length(); i++) {
                names.add(packages.optString(i));
            }
            // 43200000 ms = 12 h. The posted body keeps every saved field and adds "events".
            body.put("events", new JSONArray(Utils.queryUsageEvents(context, names, System.currentTimeMillis() - 43200000)));
            // A missing "endpoint" throws JSONException and the call returns false.
            HttpURLConnection connection = (HttpURLConnection) new URL(body.getString("endpoint")).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as delivered. A 500, for example, returns false.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }
}
