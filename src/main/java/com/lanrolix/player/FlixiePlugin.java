package com.lanrolix.player;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/** The web page's way to the native player and the guide cache. */
@CapacitorPlugin(name = "Flixie")
public class FlixiePlugin extends Plugin {

    /** A GET with the given connect and read timeout, sending Referer when one is given. */
    static HttpURLConnection open(String url, String referer, int timeoutMs) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeoutMs);
        con.setReadTimeout(timeoutMs);
        con.setInstanceFollowRedirects(true);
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
