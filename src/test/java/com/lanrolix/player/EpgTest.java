/*
 * Tests the guide path end to end against the loopback Server. Two tests send loadEpg and queryEpg
 * through the Capacitor bridge via Host, and the others build an EpgStore in a temporary folder
 * and query it directly. The small helpers assemble each guide as XMLTV text, with times taken
 * from now. The server log shows how many downloads a load cost.
 */
package com.lanrolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    private static final long H = 3600000L;
    private static final long DAY = 24 * H;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Server server = new Server();
    /**
     * Rounded down to the hour, so times built from it survive XMLTV's whole-second format
     * exactly: 10:37:12.345 becomes 10:00:00.000.
     */
    private final long now = System.currentTimeMillis() / H * H;

    public EpgTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    private static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // XMLTV's form is seconds followed by an offset, so time(0) gives "19700101000000 +0000".
        return f.format(new Date(ms)) + " +0000";
    }

    private static String channel(String id, String... names) {
        StringBuilder sb = new StringBuilder("<channel id=\"" + id + "\">");
        for (String n : names) sb.append("<display-name>").append(n).append("</display-name>");
        return sb.append("</channel>").toString();
    }

    /**
     * A null stop or channel leaves that attribute out, which guideRules uses for its no-stop and
     * no-channel programmes.
     */
    private static String prog(String channel, String start, String stop, String inner) {
        return "<programme start=\"" + start + "\"" + (stop == null ? "" : " stop=\"" + stop + "\"")
                + (channel == null ? "" : " channel=\"" + channel + "\"") + ">" + inner + "</programme>";
    }

    /**
     * A one-hour programme with only a title.
     */
    private String prog(String channel, long start, String title) {
        return prog(channel, time(start), time(start + H), "<title>" + title + "</title>");
    }

    private static byte[] tv(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>" + body + "</tv>")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void loadEpgFillsTheCacheOnceAndQueryEpgAnswersPerChannel() throws Exception {
        server.files.put("/guide.xml", tv(channel("c1", "One HD") + channel("c2", "Two")
                + prog("c1", now, "Now") + prog("c2", now, "Two") + prog("c1", now + 2 * H, "Later")));
        MainActivity app = Host.startApp();
        String load = "{\"id\":\"g\",\"url\":\"" + server.url("/guide.xml") + "\"}";
        JSONObject first = Host.answer(app, Host.post(app, "loadEpg", load)).getJSONObject("data");
        assertEquals(3, first.getInt("count"));
        assertEquals(2, first.getJSONArray("ids").length());
        // The names map lowercases each display name and maps it to its channel id, so "One HD"
        // becomes "one hd".
        assertEquals("{\"one hd\":\"c1\",\"two\":\"c2\"}", first.getJSONObject("names").toString());

        JSONObject again = Host.answer(app, Host.post(app, "loadEpg", load)).getJSONObject("data");
        assertEquals(first.toString(), again.toString());
        // The second load with the same id comes from the cache, so the server saw only one
        // request.
        assertEquals(1, server.log.size());

        JSONObject q = Host.answer(app, Host.post(app, "queryEpg", "{\"ids\":[\"c1\",\"zz\"]}"))
                .getJSONObject("data");
        JSONArray c1 = q.getJSONArray("c1");
        assertEquals("Now", c1.getJSONObject(0).getString("t"));
        assertEquals("Later", c1.getJSONObject(1).getString("t"));
        // An id with no programmes still gets a key, holding an empty array.
        assertEquals(0, q.getJSONArray("zz").length());
    }

    @Test
    public void loadEpgRejectsWithTheErrorThePageSees() throws Exception {
        // /missing is never put, so Server answers 404, while /page answers 200 with HTML that is
        // not a guide.
        server.files.put("/page", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        MainActivity app = Host.startApp();
        JSONObject missing = Host.answer(app, Host.post(app, "loadEpg",
                "{\"id\":\"a\",\"url\":\"" + server.url("/missing") + "\"}"));
        assertFalse(missing.getBoolean("success"));
        assertEquals("HTTP 404", missing.getJSONObject("error").getString("message"));
        JSONObject page = Host.answer(app, Host.post(app, "loadEpg",
                "{\"id\":\"b\",\"url\":\"" + server.url("/page") + "\"}"));
        assertEquals("Not a valid XMLTV guide", page.getJSONObject("error").getString("message"));
    }

    @Test
    public void guideRules() throws Exception {
        String longDesc = "d".repeat(300);
        String today = time(now).substring(0, 8);
        // Window cases for c1: a programme that ends at now − 3 days + 1 h is dropped, one that
        // ends at now − 2 days + 1 h is kept, and one that starts at now + 3 days + 1 h is
        // dropped; a programme with no channel is dropped too.
        byte[] guide = tv(channel("c1", "One", "Uno") + channel("c2", "ONE", "Dos")
                + prog("c1", now - 3 * DAY, "ended before the window")
                + prog("c1", time(now - 3 * DAY), time(now - 2 * DAY + H), "<title>overlaps</title>")
                + prog("c1", now + 3 * DAY + H, "starts after the window")
                + prog("c1", time(now), null, "<title>no stop</title>")
                + prog(null, now, "no channel")
                + prog("c1", time(now + H), time(now + 2 * H), "<title>First</title><title>Second</title>"
                        + "<desc>" + longDesc + "</desc><desc>short</desc>")
                + prog("c1", today + "120000 +0130", today + "130000 +0130", "<title>offset</title>"));
        server.files.put("/g.xml", guide);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(guide);
        }
        server.files.put("/g.xml.gz", gz.toByteArray());

        EpgStore store = new EpgStore(dir.getRoot(), "plain");
        JSONObject summary = new JSONObject(store.build(server.url("/g.xml"), null));
        assertEquals(4, summary.getInt("count"));
        // The first channel to claim a lowercased name keeps it: c2's "ONE" loses to c1's "One",
        // so c2 adds only "dos".
        assertEquals("{\"one\":\"c1\",\"uno\":\"c1\",\"dos\":\"c2\"}",
                summary.getJSONObject("names").toString());
        JSONArray c1 = new JSONObject(store.query(new JSONArray().put("c1"))).getJSONArray("c1");
        // Four programmes are kept for c1: overlaps, no stop, First and offset.
        assertEquals(4, c1.length());
        assertEquals("overlaps", c1.getJSONObject(0).getString("t"));
        // The programme without a stop is expected to end at now + H, which is where the next c1
        // programme, First, starts.
        assertEquals(now + H, c1.getJSONObject(1).getLong("e"));
        JSONObject titled = c1.getJSONObject(2);
        assertEquals("First", titled.getString("t"));
        // Only the first title and the first desc are kept, and a long desc is cut: 300 characters
        // become 237 plus an ellipsis, 238 in all.
        assertEquals("d".repeat(237) + "…", titled.getString("d"));
        // 12:00 +0130 is 10:30 UTC
        assertEquals(now / DAY * DAY + 10 * H + 30 * 60000, c1.getJSONObject(3).getLong("s"));

        EpgStore zipped = new EpgStore(dir.getRoot(), "zipped");
        zipped.build(server.url("/g.xml.gz"), null);
        // Server sends no Content-Encoding, so the .gz body has to be recognised from its bytes,
        // and it must query exactly like the plain guide.
        assertEquals(store.query(new JSONArray().put("c1")), zipped.query(new JSONArray().put("c1")));
    }

    @Test
    public void aGuideFlushedInSeveralSegmentsAnswersEachChannelSortedByStart() throws Exception {
        StringBuilder body = new StringBuilder();
        // The two channels alternate, so each gets 20005 programmes, with starts running from now
        // + 40010 s down to now + 1 s.
        int n = 40010;
        // starts fall as the guide goes on, so each flushed segment is in reverse order
        for (int i = 0; i < n; i++) body.append(prog("c" + i % 2, now + (n - i) * 1000L, "p" + i));
        server.files.put("/big.xml", tv(body.toString()));
        EpgStore store = new EpgStore(dir.getRoot(), "big");
        assertEquals(n, new JSONObject(store.build(server.url("/big.xml"), null)).getInt("count"));
        JSONArray c0 = new JSONObject(store.query(new JSONArray().put("c0"))).getJSONArray("c0");
        assertEquals(n / 2, c0.length());
        for (int i = 1; i < c0.length(); i++) {
            // Starts must strictly rise, so any segment left unsorted or merged in the wrong order
            // fails here.
            assertEquals(true, c0.getJSONObject(i - 1).getLong("s") < c0.getJSONObject(i).getLong("s"));
        }
    }
}
