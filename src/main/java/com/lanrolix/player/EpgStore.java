/*
 * Caches an XMLTV programme guide on disk and answers per-channel programme lists from it. build
 * streams the guide over HTTP through a pull parser, keeps programmes overlapping a window from
 * two days back to three days ahead, buffers them per channel and appends each channel's batch as
 * a JSON array to a temp body file, recording {offset, length} segments. It then renames the temp
 * file, writes the names and index JSON files and swaps in the new index. When freshCache holds,
 * loadCached rebuilds the index from disk instead, and query seeks to each recorded segment.
 */
package com.lanrolix.player;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The XMLTV guide cached on disk: a .dat body plus a .idx.json index,
 * filled by streaming the XMLTV (never one big string in memory).
 * Queries answer per-channel slices from those two files.
 */
final class EpgStore {
    /**
     * Two days is 172,800,000 ms; build drops programmes ending at or before now minus this, or
     * starting at or after now plus WINDOW_FUTURE.
     */
    private static final long WINDOW_PAST = 2L * 24 * 3600 * 1000;
    private static final long WINDOW_FUTURE = 3L * 24 * 3600 * 1000;
    // Flush the in-memory programme buffer to disk at this many
    // programmes — caps RAM use.
    private static final int FLUSH_AT = 40000;

    // channel id -> list of {offset, length} segments in dataFile.
    private Map<String, List<long[]>> index = new HashMap<>();
    /**
     * Set from the index file by loadCached, or by build once the new files are written; summary
     * reports both.
     */
    long fetchedAt = 0;
    int count = 0;

    private final File dataFile;
    private final File indexFile;
    private final File namesFile;    // lowercased display-name -> channel id

    /**
     * All three files share the id prefix, so different ids keep separate caches in one directory;
     * the result of mkdirs is ignored.
     */
    EpgStore(File dir, String id) {
        dir.mkdirs();
        dataFile = new File(dir, id + ".dat");
        indexFile = new File(dir, id + ".idx.json");
        namesFile = new File(dir, id + ".names.json");
    }

    /**
     * Age comes from the index file's modification time, which build writes last; 12 hours is
     * 43,200,000 ms.
     */
    boolean freshCache() {
        return dataFile.exists() && indexFile.exists() && namesFile.exists()
            && System.currentTimeMillis() - indexFile.lastModified() < 12L * 3600 * 1000;
    }

    /**
     * The index file holds each channel's segments flattened as [off1, len1, off2, len2, ...], so
     * the inner loop steps by two; the field is replaced only after every entry parses.
     */
    String loadCached() throws Exception {
        JSONObject idx = new JSONObject(readAll(indexFile));
        fetchedAt = idx.optLong("fetchedAt");
        count = idx.optInt("count");
        JSONObject segs = idx.getJSONObject("segments");
        Map<String, List<long[]>> m = new HashMap<>();
        for (Iterator<String> it = segs.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONArray a = segs.getJSONArray(id);
            List<long[]> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i += 2) {
                list.add(new long[]{ a.getLong(i), a.getLong(i + 1) });
            }
            m.put(id, list);
        }
        index = m;
        return summary();
    }

    /**
     * Names are read from disk on each call rather than held in memory; ids lists only channels
     * with at least one kept programme.
     */
    private String summary() throws Exception {
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("count", count);
        out.put("fetchedAt", fetchedAt);
        out.put("ids", new JSONArray(index.keySet()));
        out.put("names", new JSONObject(readAll(namesFile)));
        return out.toString();
    }

    /** Stream the XMLTV at `url` to disk, building the index. */
    String build(String url, String referer) throws Exception {
        HttpURLConnection con = FlixiePlugin.open(url, referer, 240000);
        // A status of 400 or above disconnects and throws with the code before any file is
        // touched.
        if (con.getResponseCode() >= 400) {
            con.disconnect();
            throw new Exception("HTTP " + con.getResponseCode());
        }
        // Captured once: it fixes the window bounds and is stored as fetchedAt.
        long now = System.currentTimeMillis();
        long after = now - WINDOW_PAST;
        long before = now + WINDOW_FUTURE;

        Map<String, List<Prog>> pending = new HashMap<>();
        Map<String, List<long[]>> idx = new HashMap<>();
        JSONObject names = new JSONObject();
        // Writing to a sibling .tmp file leaves the current body intact while parsing runs.
        File tmp = new File(dataFile.getPath() + ".tmp");
        int count = 0;
        boolean sawTv = false;

        // CountingOut wraps the buffered stream, so its count includes bytes still sitting in the
        // 64 KiB buffer; flush relies on that for offsets.
        try (InputStream in = FlixiePlugin.body(con);
             CountingOut out = new CountingOut(new BufferedOutputStream(
                 new FileOutputStream(tmp), 65536))) {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces off, getName returns raw tag names such as "display-name".
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(new InputStreamReader(in, StandardCharsets.UTF_8));

            // curChannel is set only inside a channel element, cur only inside a kept programme,
            // and field names the title or desc element being read.
            String curChannel = null;
            String progChannel = null;
            Prog cur = null;
            String field = null;
            int bufferedSinceFlush = 0;
            StringBuilder text = new StringBuilder();
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String n = p.getName();
                    // Clearing on every start and end tag leaves text holding only the content
                    // since the most recent tag.
                    text.setLength(0);
                    if ("tv".equals(n)) {
                        sawTv = true;
                    } else if ("channel".equals(n)) {
                        curChannel = p.getAttributeValue(null, "id");
                    } else if ("programme".equals(n)) {
                        long s = parseTime(p.getAttributeValue(null, "start"));
                        long e = parseTime(p.getAttributeValue(null, "stop"));
                        // A missing or unparseable stop becomes one hour after start: start
                        // 1,000,000 gives stop 4,600,000.
                        if (e == 0) e = s + 3600000;
                        // Keeps anything overlapping the window; a missing start parses to 0, its
                        // stop becomes 3,600,000, which is at or before after, so it is dropped.
                        if (e <= after || s >= before) {
                            cur = null;
                        } else {
                            cur = new Prog();
                            cur.start = s;
                            cur.stop = e;
                            cur.title = "";
                            cur.desc = "";
                            progChannel = p.getAttributeValue(null, "channel");
                        }
                    } else if (cur != null && ("title".equals(n) || "desc".equals(n))) {
                        field = n;
                    }
                } else if (ev == XmlPullParser.TEXT) {
                    // Appending stops once 600 chars are collected, though one chunk can carry the
                    // total past that.
                    if (text.length() < 600) text.append(p.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    String n = p.getName();
                    if ("display-name".equals(n) && curChannel != null) {
                        String key = text.toString().trim().toLowerCase(Locale.ROOT);
                        // Keys are lowercased with Locale.ROOT, and the first channel to claim a
                        // display name keeps it.
                        if (!key.isEmpty() && !names.has(key)) names.put(key, curChannel);
                    } else if ("channel".equals(n)) {
                        curChannel = null;
                    } else if (cur != null && n.equals(field)) {
                        String v = text.toString().trim();
                        if ("title".equals(field) && cur.title.isEmpty()) cur.title = v;
                        if ("desc".equals(field) && cur.desc.isEmpty()) {
                            cur.desc = v.length() > 240 ? v.substring(0, 237) + "…" : v;
                        }
                        field = null;
                    } else if ("programme".equals(n) && cur != null) {
                        // A programme with no channel attribute is discarded and not counted.
                        if (progChannel != null) {
                            pending.computeIfAbsent(progChannel, k -> new ArrayList<>()).add(cur);
                            count++;
                            // Flushing every FLUSH_AT buffered programmes can split one channel
                            // across several segments, which query merges.
                            if (++bufferedSinceFlush >= FLUSH_AT) {
                                flush(pending, idx, out);
                                bufferedSinceFlush = 0;
                            }
                        }
                        cur = null;
                    }
                    text.setLength(0);
                }
            }
            // Writes the remainder while the output stream is still open.
            flush(pending, idx, out);
        } finally {
            con.disconnect();
        }

        // A document with no tv element at all is rejected and its temp file removed.
        if (!sawTv) {
            tmp.delete();
            throw new Exception("Not a valid XMLTV guide");
        }
        // The old body is deleted first because File.renameTo need not replace an existing target.
        dataFile.delete();
        if (!tmp.renameTo(dataFile)) {
            throw new Exception("Could not save the guide");
        }

        JSONObject segs = new JSONObject();
        for (Map.Entry<String, List<long[]>> e : idx.entrySet()) {
            JSONArray a = new JSONArray();
            for (long[] seg : e.getValue()) {
                a.put(seg[0]);
                a.put(seg[1]);
            }
            segs.put(e.getKey(), a);
        }
        JSONObject meta = new JSONObject();
        meta.put("segments", segs);
        meta.put("fetchedAt", now);
        meta.put("count", count);
        // The index file is written after the names file, so its modification time marks when the
        // cache became complete for freshCache.
        writeAll(namesFile, names.toString());
        writeAll(indexFile, meta.toString());
        index = idx;
        fetchedAt = now;
        this.count = count;
        return summary();
    }

    /**
     * Serialises each pending channel's programmes as one JSON array with keys s, e, t, d, appends
     * it to the body and adds {offset, length} to that channel's list: a first 500-byte array
     * gives {0, 500}, the next starts at 500.
     */
    private static void flush(Map<String, List<Prog>> pending,
                              Map<String, List<long[]>> idx,
                              CountingOut out) throws Exception {
        for (Map.Entry<String, List<Prog>> e : pending.entrySet()) {
            StringBuilder sb = new StringBuilder(e.getValue().size() * 120);
            sb.append('[');
            boolean first = true;
            for (Prog pr : e.getValue()) {
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"s\":").append(pr.start)
                  .append(",\"e\":").append(pr.stop)
                  .append(",\"t\":").append(JSONObject.quote(pr.title))
                  .append(",\"d\":").append(JSONObject.quote(pr.desc))
                  .append('}');
            }
            sb.append(']');
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            // Read before writing, so it is the start offset of this array.
            long offset = out.count;
            out.write(bytes);
            List<long[]> segs = idx.get(e.getKey());
            if (segs == null) {
                segs = new ArrayList<>();
                idx.put(e.getKey(), segs);
            }
            segs.add(new long[]{ offset, bytes.length });
        }
        pending.clear();
    }

    /** Per-channel programme arrays for `ids` from the cached body. */
    String query(JSONArray ids) throws Exception {
        StringBuilder sb = new StringBuilder("{");
        try (RandomAccessFile raf = new RandomAccessFile(dataFile, "r")) {
            boolean first = true;
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                List<long[]> segs = index.get(id);
                if (!first) sb.append(',');
                first = false;
                sb.append(JSONObject.quote(id)).append(':');
                if (segs == null) {
                    sb.append("[]");
                } else if (segs.size() == 1) {
                    // A single segment is copied as raw text without parsing, keeping the
                    // programmes in source order.
                    sb.append(read(raf, segs.get(0)));
                } else {
                    // several flushed segments: merge + re-sort by start
                    List<JSONObject> all = new ArrayList<>();
                    for (long[] seg : segs) {
                        JSONArray part = new JSONArray(read(raf, seg));
                        for (int j = 0; j < part.length(); j++) {
                            all.add(part.getJSONObject(j));
                        }
                    }
                    // Collections.sort is stable, so programmes with equal starts keep segment
                    // order.
                    Collections.sort(all, (x, y) ->
                        Long.compare(x.optLong("s"), y.optLong("s")));
                    sb.append(new JSONArray(all).toString());
                }
            }
        }
        return sb.append('}').toString();
    }

    private static String read(RandomAccessFile raf, long[] seg) throws Exception {
        // The length is cast to int, as each segment is one flushed array.
        byte[] b = new byte[(int) seg[1]];
        raf.seek(seg[0]);
        raf.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static final class Prog {
        long start;
        long stop;
        String title;
        String desc;
    }

    /**
     * Counts bytes passed through; FilterOutputStream's write(byte[]) routes to the three-argument
     * form, so each byte is counted once.
     */
    private static final class CountingOut extends FilterOutputStream {
        long count = 0;

        CountingOut(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count += 1;
        }
    }

    /** XMLTV time: yyyyMMddHHmmss [+0000]. */
    static long parseTime(String v) {
        if (v == null || v.length() < 12) return 0;
        try {
            int y = Integer.parseInt(v.substring(0, 4));
            int mo = Integer.parseInt(v.substring(4, 6));
            int dd = Integer.parseInt(v.substring(6, 8));
            int hh = Integer.parseInt(v.substring(8, 10));
            int mi = Integer.parseInt(v.substring(10, 12));
            boolean secs = v.length() >= 14 && Character.isDigit(v.charAt(13));
            int ss = secs ? Integer.parseInt(v.substring(12, 14)) : 0;
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(y, mo - 1, dd, hh, mi, ss);
            long t = c.getTimeInMillis();
            String off = v.substring(secs ? 14 : 12).trim();
            if (off.length() >= 5 && (off.charAt(0) == '+' || off.charAt(0) == '-')) {
                int sign = off.charAt(0) == '-' ? -1 : 1;
                int o = Integer.parseInt(off.substring(1, 3)) * 60
                    + Integer.parseInt(off.substring(3, 5));
                t -= sign * o * 60000L;
            }
            return t;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String readAll(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is presized to the file length, with a floor of 16 bytes.
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] b = new byte[65536];
            while (true) {
                int n = in.read(b);
                // Reading ends at end of stream, where read returns -1.
                if (n <= 0) break;
                bo.write(b, 0, n);
            }
            return bo.toString("UTF-8");
        }
    }

    private static void writeAll(File f, String s) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
