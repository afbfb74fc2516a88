/*
 * Fetches toolbar data over HTTP on fresh threads and builds the query URL for the toolbar page.
 * getBarUrl and getLayoutParam each start their own thread, call get and report to their callback
 * on that thread, so callers have to move to the UI thread themselves. get and getUrl both pass
 * URLs through server, which reads the toolbar.server property on every call, so a change takes
 * effect on the next request.
 */
package com.huawei.toolbardemo;

import android.net.Uri;
import android.util.Log;

import com.huawei.toolbardemo.callback.BarUrlCallback;
import com.huawei.toolbardemo.callback.CallBack;
import com.huawei.toolbardemo.callback.ParamInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the toolbar server. Answers come back on a background thread.
 * When the system property "toolbar.server" (host:port) is set, that server takes the place
 * of the host:port in the URLs given.
 */
public class ServerUtil {
    private static final String TAG = "ServerUtil";

    /**
     * The trimmed body goes to onSuccess as it is, with no parsing; a missing, empty or non-200
     * answer gives onFailed.
     */
    public static void getBarUrl(final String url, final BarUrlCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = get(url);
                if (body == null) {
                    callback.onFailed();
                } else {
                    callback.onSuccess(body);
                }
            }
        }).start();
    }

    public static void getLayoutParam(final String url, final CallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = get(url);
                if (body == null) {
                    callback.onFailed();
                    return;
                }
                ParamInfo info = new ParamInfo();
                try {
                    // All four keys must be present and readable as ints; otherwise JSONException
                    // leads to onFailed, never to a half-filled ParamInfo.
                    JSONObject json = new JSONObject(body);
                    info.width = json.getInt("width");
                    info.high = json.getInt("high");
                    info.marginright = json.getInt("marginright");
                    info.marginbottom = json.getInt("marginbottom");
                } catch (JSONException e) {
                    Log.e(TAG, "getLayoutParam | bad answer: " + body);
                    callback.onFailed();
                    return;
                }
                callback.onSuccess(info);
            }
        }).start();
    }

    public static String getUrl(String url, String resolution, String pageUrl, int densityDpi, String mncmcc) {
        return server(url) + "?resolution=" + encode(resolution) + "&url=" + encode(pageUrl)
                + "&densityDpi=" + densityDpi + "&mncmcc=" + encode(mncmcc);
    }

    /**
     * String.valueOf turns a null value into the text "null" rather than an empty parameter.
     */
    private static String encode(String value) {
        return Uri.encode(String.valueOf(value));
    }

    private static String server(String url) {
        String server = System.getProperty("toolbar.server");
        return server == null ? url : url.replaceFirst("^(\\w+://)[^/]+", "$1" + server);
    }

    /** The trimmed body of a 200 answer, or null when there is none. */
    private static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server(url)).openConnection();
            // A connect or read timeout throws, and the catch turns it into null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "get " + url + " status " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server names; a body of only whitespace counts
            // as no answer.
            String body = out.toString("UTF-8").trim();
            return body.isEmpty() ? null : body;
        } catch (Exception e) {
            Log.d(TAG, "get " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
