/*
 * Drives PlayerActivity under Robolectric, with the loopback Server as its media source, and
 * checks what the viewer sees. The first test goes the whole way: the page's play call through the
 * bridge, the started intent, a Back press, and the activity result that resolves the page call.
 * The other tests set the playlist and intent directly, press keys, then read the on-screen texts,
 * the PlayerView's resize mode and the Server log. Only /ok is served; any other path gets a 404,
 * which makes the player fail over.
 */
package com.lanrolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Server server = new Server();

    public PlayerTest() throws Exception {
        // A one-byte body is enough for the VLC stub, which only checks that the status is below
        // 400.
        server.files.put("/ok", new byte[]{ 1 });
    }

    @After
    public void stop() {
        server.close();
    }

    private JSONObject item(String title, boolean live, String... paths) throws Exception {
        JSONArray urls = new JSONArray();
        for (String p : paths) urls.put(server.url(p));
        // "sub" is "s" plus the title, so item A's banner text is A, a line break, then sA.
        return new JSONObject().put("title", title).put("sub", "s" + title).put("live", live)
                .put("urls", urls);
    }

    /** Starts PlayerActivity as FlixiePlugin starts it: the playlist first, then the intent. */
    private static PlayerActivity start(String engine, long startAt, JSONObject... items) {
        // Set before the build, because the activity reads the playlist in onCreate.
        PlayerActivity.pendingItems = new JSONArray(List.of(items));
        Intent in = new Intent().putExtra("ua", "exo").putExtra("engine", engine)
                .putExtra("startAt", startAt);
        return Robolectric.buildActivity(PlayerActivity.class, in).setup().get();
    }

    /** The requests so far, repeats folded: ExoPlayer sends the "exo" user agent, VLC doesn't. */
    private List<String> tries() {
        List<String> out = new ArrayList<>();
        synchronized (server.log) {
            for (String l : server.log) {
                // Lines whose agent is "exo" come from ExoPlayer, and any other agent counts as
                // VLC. Consecutive repeats fold, so exo /a, exo /a, exo /b gives exo /a, exo /b.
                String t = (l.startsWith("exo ") ? "exo " : "vlc ") + l.substring(l.indexOf(' ') + 1);
                if (out.isEmpty() || !out.get(out.size() - 1).equals(t)) out.add(t);
            }
        }
        return out;
    }

    private static View find(View v, Predicate<View> p) {
        // Searches depth-first, testing the parent before its children, and returns the first
        // match or null.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static TextView text(PlayerActivity a, String prefix) {
        return (TextView) find(a.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    private static boolean shown(PlayerActivity a, String prefix) {
        TextView t = text(a, prefix);
        // isShown is false when the view or any of its ancestors is not visible, so hidden panels
        // don't count.
        return t != null && t.isShown();
    }

    private static void press(PlayerActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void playResolvesThePageCallWithWhatThePlayerHandsBack() throws Exception {
        MainActivity app = Host.startApp();
        String call = Host.post(app, "play", new JSONObject().put("items", new JSONArray()
                        .put(item("A", false, "/ok")).put(item("B", false, "/ok")))
                .put("index", 1).put("hasNext", true).put("engine", "vlc").put("startAt", 95000)
                .toString());
        ShadowActivity main = shadowOf(app);
        // Robolectric records the started activity instead of launching it, so the test builds
        // PlayerActivity from the recorded intent itself.
        Host.await(() -> main.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent)
                .setup().get();
        press(player, KeyEvent.KEYCODE_BACK);
        // Feeds the player's result back to the main activity, which reaches FlixiePlugin.played
        // and resolves the page call.
        main.receiveResult(started.intent, shadowOf(player).getResultCode(),
                shadowOf(player).getResultIntent());
        JSONObject data = Host.answer(app, call).getJSONObject("data");
        // Position is expected to equal the 95000 startAt, and duration to be 0, which is what the
        // VLC stub's getLength always gives.
        assertEquals(95000, data.getLong("position"));
        assertEquals(0, data.getLong("duration"));
        assertEquals(1, data.getInt("index"));
        assertFalse(data.getBoolean("completed"));
        assertFalse(data.getBoolean("next"));

        // A second player from the same intent, which carried hasNext true, so a "Next episode"
        // control is there; clicking it sets next in the result.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, started.intent)
                .setup().get();
        text(again, "Next episode").performClick();
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("next", false));
    }

    @Test
    public void failingUrlsFallBackToTheNextUrlThenVlcThenTheErrorPanel() throws Exception {
        PlayerActivity auto = start("auto", 0, item("A", false, "/a", "/b"));
        Host.await(() -> shown(auto, "Can't play"));
        // Both urls give 404, so ExoPlayer tries /a then /b, VLC then tries both, and only after
        // that does the error panel show.
        assertEquals(List.of("exo /a", "exo /b", "vlc /a", "vlc /b"), tries());
        // OK retries on VLC from the first url
        press(auto, KeyEvent.KEYCODE_DPAD_CENTER);
        // The panel hides as soon as OK starts the retry.
        assertFalse(shown(auto, "Can't play"));
        Host.await(() -> shown(auto, "Can't play"));
        assertEquals(List.of("exo /a", "exo /b", "vlc /a", "vlc /b", "vlc /a", "vlc /b"), tries());

        server.log.clear();
        PlayerActivity exo = start("exo", 0, item("A", false, "/a", "/b"));
        // With engine exo there is no fallback to VLC, and OK retries ExoPlayer from /a.
        Host.await(() -> shown(exo, "Can't play"));
        assertEquals(List.of("exo /a", "exo /b"), tries());
        press(exo, KeyEvent.KEYCODE_DPAD_CENTER);
        Host.await(() -> shown(exo, "Can't play"));
        assertEquals(List.of("exo /a", "exo /b", "exo /a", "exo /b"), tries());
    }

    @Test
    public void channelKeysWrapAroundAndShowTheBanner() throws Exception {
        PlayerActivity p = start("vlc", 0, item("A", true, "/ok"), item("B", true, "/ok"),
                item("C", true, "/ok"));
        // Starting at A, UP wraps to the last item C and DOWN wraps back to A; CHANNEL_UP and
        // CHANNEL_DOWN do the same.
        press(p, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown(p, "C\nsC"));
        press(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(shown(p, "A\nsA"));
        press(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(shown(p, "C\nsC"));
        press(p, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(shown(p, "A\nsA"));

        PlayerActivity one = start("vlc", 0, item("A", true, "/ok"));
        // With only one item the channel keys change nothing, so no banner shows.
        press(one, KeyEvent.KEYCODE_DPAD_DOWN);
        press(one, KeyEvent.KEYCODE_CHANNEL_UP);
        assertFalse(shown(one, "A\nsA"));
    }

    @Test
    public void aspectButtonAndMenuCycleFitZoomStretch() throws Exception {
        PlayerActivity p = start("exo", 0, item("A", false, "/ok"));
        PlayerView view = (PlayerView) find(p.getWindow().getDecorView(), v -> v instanceof PlayerView);
        // The cycle runs fit, zoom, fill, fit: clicking Fit gives zoom, MENU steps on to fill,
        // labelled Stretch, then back to fit.
        text(p, "Fit").performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        press(p, KeyEvent.KEYCODE_MENU);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        assertTrue(text(p, "Stretch") != null);
        press(p, KeyEvent.KEYCODE_MENU);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertTrue(text(p, "Fit") != null);
    }

    @Test
    public void vlcModeTogglesPauseAndSeeksTenSecondsOnlyOnVod() throws Exception {
        PlayerActivity vod = start("vlc", 95000, item("A", false, "/ok"));
        // Reads the private vlc player so the test can wait until the stub's open has posted
        // Playing to the main looper.
        Field f = PlayerActivity.class.getDeclaredField("vlc");
        f.setAccessible(true);
        MediaPlayer vlc = (MediaPlayer) f.get(vod);
        Host.await(vlc::isPlaying);
        press(vod, KeyEvent.KEYCODE_DPAD_CENTER);
        // OK toggles between pause and play, and ← and → step ten seconds from the 95000 startAt,
        // 1:35, to 1:45 and back.
        assertTrue(shown(vod, "❚❚  Paused"));
        press(vod, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(vod, "▶  Playing"));
        press(vod, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shown(vod, "+10 s  ·  1:45"));
        press(vod, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(vod, "−10 s  ·  1:35"));

        PlayerActivity live = start("vlc", 95000, item("A", true, "/ok"));
        // On a live item → does not seek, so no "+10 s" text shows.
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(shown(live, "+10 s"));
    }
}
