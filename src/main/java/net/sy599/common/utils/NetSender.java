package net.sy599.common.utils;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts analytics JSON to the log server. Android forbids network calls on the UI thread, so the
 * posts run on one background thread, which keeps them in the order they were sent.
 */
public class NetSender {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void sendToRemote(final String url, final JSONObject json) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.toString().getBytes("UTF-8"));
                    out.close();
                    Log.d("sy599", url + " response:" + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Log.d("sy599", url + " send error:" + e);
                }
            }
        });
    }
}
