package com.lanrolix.player;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

/** The web page's way to the native player and the guide cache. */
@CapacitorPlugin(name = "Flixie")
public class FlixiePlugin extends Plugin {

    /** Plays `items` in PlayerActivity from `index`; resolves with what the player hands back. */
    @PluginMethod
    public void play(PluginCall call) {
        JSObject o = call.getData();
        // PlayerActivity reads the playlist by reference in onCreate, so it is set before the start.
        PlayerActivity.pendingItems = o.optJSONArray("items") != null
                ? o.optJSONArray("items") : new JSONArray();
        // opt* take any JSON number: PluginCall.getLong answers null for a small integer
        Intent in = new Intent(getContext(), PlayerActivity.class)
                .putExtra("index", o.optInt("index"))
                .putExtra("hasNext", o.optBoolean("hasNext"))
                .putExtra("ua", o.optString("ua", null))
                .putExtra("engine", o.optString("engine", "auto"))
                .putExtra("startAt", o.optLong("startAt"));
        startActivityForResult(call, in, "played");
    }

    @ActivityCallback
    private void played(PluginCall call, ActivityResult result) {
        Intent i = result.getData() != null ? result.getData() : new Intent();
        JSObject r = new JSObject();
        r.put("position", i.getLongExtra("position", 0));
        r.put("duration", i.getLongExtra("duration", 0));
        r.put("index", i.getIntExtra("index", 0));
        r.put("completed", i.getBooleanExtra("completed", false));
        r.put("next", i.getBooleanExtra("next", false));
        call.resolve(r);
    }

    // the guide that loadEpg last filled; queryEpg answers from it
    private volatile EpgStore epg;

    /** Answers the guide `id` from a fresh cache, else streams `url` into it. */
    @PluginMethod
    public void loadEpg(PluginCall call) {
        EpgStore store = new EpgStore(getContext().getCacheDir(), call.getString("id", "epg"));
        // a build streams a whole guide and may take minutes: not on the plugin's thread
        new Thread(() -> {
            try {
                String out = store.freshCache() ? store.loadCached()
                        : store.build(call.getString("url"), call.getString("referer"));
                epg = store;
                call.resolve(new JSObject(out));
            } catch (Exception e) {
                call.reject(e.getMessage(), e);
            }
        }, "epg-load").start();
    }

    /** Per-channel programme arrays for `ids`. */
    @PluginMethod
    public void queryEpg(PluginCall call) {
        try {
            call.resolve(new JSObject(epg.query(call.getArray("ids", new JSArray()))));
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    /** A GET with the given connect and read timeout, sending Referer when one is given. */
    static HttpURLConnection open(String url, String referer, int timeoutMs) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeoutMs);
        con.setReadTimeout(timeoutMs);
        if (referer != null && !referer.isEmpty()) con.setRequestProperty("Referer", referer);
        return con;
    }

    /** The response body, gunzipped when the header or gzip's magic bytes say so (.xml.gz). */
    static InputStream body(HttpURLConnection con) throws IOException {
        InputStream in = new BufferedInputStream(con.getInputStream(), 65536);
        in.mark(2);
        boolean magic = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        return magic || "gzip".equalsIgnoreCase(con.getContentEncoding())
                ? new GZIPInputStream(in, 65536) : in;
    }
}
