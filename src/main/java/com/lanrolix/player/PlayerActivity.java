/*
 * Full-screen playback activity that plays a JSON playlist handed over through a static field. It
 * starts each item on ExoPlayer and moves it to LibVLC when ExoPlayer cannot decode or show it,
 * unless the "engine" extra forces one engine. onCreate builds the views, configures ExoPlayer and
 * calls playCurrent, which then goes through startExo or startVlc. On errors, each engine's
 * listener steps through the item's "urls" array before falling back or showing the error panel.
 * The vlcMode, index and urlIndex fields are shared by the listeners and the key and touch
 * handlers, and finishWithResult returns position, duration, index, completed and next to the
 * caller.
 */
package com.lanrolix.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.OptIn;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Native player: ExoPlayer with a VLC fallback.
 * Results handed back to the caller:
 *   position, duration, index, completed, next
 */
public class PlayerActivity extends Activity {

    private static final String TAG = "FlixiePlayer";

    // playlist set before the activity starts; read in onCreate
    static JSONArray pendingItems = new JSONArray();

    /**
     * Each element is read as a JSON object with optional "title", "sub", "live" and "urls" keys;
     * a missing or non-object element reads as an empty object through current().
     */
    private JSONArray items;
    /**
     * Clamped in onCreate, wrapped in zap and returned to the caller as "index".
     */
    private int index;
    /**
     * Taken from the "hasNext" extra; it only decides whether the next-episode button is shown.
     */
    private boolean hasNext;
    /**
     * Set only when a non-live item plays to its end on either engine.
     */
    private boolean completed;
    private boolean next;
    /**
     * Passed to ExoPlayer's HTTP factory and as a VLC media option; it stays null when the extra
     * is absent.
     */
    private String ua;
    private String engine;   // "auto" | "exo" | "vlc"
    /**
     * playCurrent and the VLC retry reset it to 0, and both engines' error paths advance it while
     * more urls remain; currentUrl clamps it to the last url.
     */
    private int urlIndex;    // position in current item's urls[] we're on

    /**
     * Delayed UI work is tagged with string-literal tokens ("topbar", "banner", "status", "pic").
     * Because literals are interned, removeCallbacksAndMessages(token) cancels exactly one kind,
     * and onDestroy passes null to cancel all of them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private PlayerView view;
    private LinearLayout topBar;
    private TextView liveBadge, engineBadge, nextBtn, aspectBtn, titleView, subView, banner, errorView, statusView;
    /**
     * cycleAspect steps this value modulo 3, and it is mapped onto both ExoPlayer's resize mode
     * and VLC's scale type.
     */
    private int aspect = 0; // 0 = fit, 1 = zoom, 2 = stretch

    private ExoPlayer exo;
    /**
     * Set by ExoPlayer's first-frame callback and cleared before each start; the picture watchdog
     * reads it.
     */
    private boolean firstFrame;
    /**
     * True from startVlc until stopVlc. While it is true, ExoPlayer listener callbacks return
     * early and keys, taps and the top bar follow the VLC path.
     */
    private boolean vlcMode;
    /**
     * libVlc, vlc and vlcLayout are created lazily by the first startVlc, reused afterwards and
     * released in onDestroy.
     */
    private LibVLC libVlc;
    private MediaPlayer vlc;
    private VLCVideoLayout vlcLayout;

    /**
     * Converts dp to pixels for the current density; the cast truncates, e.g. 14 dp at density
     * 2.625 is 36.75, which becomes 36 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the content draw under the system bars, which are then hidden and only reappear
        // briefly on swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat wic =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        wic.hide(WindowInsetsCompat.Type.systemBars());
        wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Takes the static playlist object itself, so the caller must fill pendingItems before
        // starting the activity.
        items = pendingItems;
        Intent in = getIntent();
        // Clamps the requested index into the playlist, e.g. 7 with 5 items gives 4, -2 gives 0,
        // and an empty playlist gives 0.
        index = Math.max(0, Math.min(in.getIntExtra("index", 0), Math.max(0, items.length() - 1)));
        hasNext = in.getBooleanExtra("hasNext", false);
        ua = in.getStringExtra("ua");
        engine = in.getStringExtra("engine");
        if (engine == null) engine = "auto";
        // Resume position in milliseconds; 0 leaves the start to the player's default position.
        long startAt = in.getLongExtra("startAt", 0);

        // The order matters: buildUi creates the views that buildExo attaches the player to, and
        // playCurrent writes into the title, badge and error views.
        buildUi();
        buildExo();
        playCurrent(startAt);

        // On API 33 and later the back gesture is also routed to handleBack.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
    }

    /**
     * Builds the rounded, bold label used for the badges, buttons, banner and status pill.
     */
    private TextView pill(String text, int bg) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(bg);
        bgd.setCornerRadius(dp(20));
        t.setBackground(bgd);
        return t;
    }

    /**
     * Stacks the children of root from bottom to top: PlayerView, top bar, banner, status pill and
     * error panel. startVlc later inserts its layout at index 1, above PlayerView and below every
     * overlay.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        view.setShowSubtitleButton(true);
        view.setControllerShowTimeoutMs(3500);
        view.setControllerAutoShow(true);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    // In ExoPlayer mode the top bar mirrors the controller; in VLC mode
                    // flashTopBar drives it instead.
                    if (!vlcMode) topBar.setVisibility(visibility);
                });
        root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // top bar: title left, badges and buttons right; follows the controller's visibility
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(24), dp(18), dp(24), dp(28));
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xCC000000, 0x00000000 }));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(19);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        subView = new TextView(this);
        subView.setTextColor(0xFFC9C9D6);
        subView.setTextSize(13);
        subView.setSingleLine(true);
        texts.addView(titleView);
        texts.addView(subView);
        // Zero width with weight 1 lets the title column take the free space and pushes the pills
        // to the right edge.
        topBar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A single LayoutParams object is shared by every pill, so each gets the same 10 dp left
        // gap.
        lp.leftMargin = dp(10);
        liveBadge = pill("● LIVE", 0xFFE62886);
        topBar.addView(liveBadge, lp);
        engineBadge = pill("VLC", 0x66FFFFFF);
        // Hidden until startVlc shows it and stopVlc hides it again.
        engineBadge.setVisibility(View.GONE);
        topBar.addView(engineBadge, lp);
        aspectBtn = pill("Fit", 0x66FFFFFF);
        aspectBtn.setFocusable(true);
        aspectBtn.setOnClickListener(v -> cycleAspect());
        topBar.addView(aspectBtn, lp);
        nextBtn = pill("Next episode ▶", 0xFFE62886);
        nextBtn.setFocusable(true);
        // The caller reads the "next" flag from the result to move to the following episode.
        nextBtn.setOnClickListener(v -> { next = true; finishWithResult(); });
        // hasNext is already set because onCreate reads the extras before calling buildUi.
        nextBtn.setVisibility(hasNext ? View.VISIBLE : View.GONE);
        topBar.addView(nextBtn, lp);
        root.addView(topBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        // channel-change banner (bottom-left)
        banner = pill("", 0xE6181821);
        banner.setTextSize(22);
        banner.setPadding(dp(24), dp(14), dp(24), dp(14));
        banner.setVisibility(View.GONE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        // Placed 32 dp from the left edge and 48 dp from the bottom.
        blp.setMargins(dp(32), 0, 0, dp(48));
        root.addView(banner, blp);

        // transient status pill (pause / seek / engine switch), centered
        statusView = pill("", 0xCC000000);
        statusView.setVisibility(View.GONE);
        root.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // error panel (full screen, centered text)
        errorView = new TextView(this);
        errorView.setTextColor(Color.WHITE);
        errorView.setTextSize(17);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(0xCC000000);
        errorView.setPadding(dp(32), dp(32), dp(32), dp(32));
        // Added last, so when visible it covers the video, the bars and the pills.
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /**
     * Shows the bar and replaces any pending hide. After 4 s the bar is hidden only if VLC mode is
     * still on, because in ExoPlayer mode the controller listener owns its visibility.
     */
    private void flashTopBar() {
        topBar.setVisibility(View.VISIBLE);
        ui.removeCallbacksAndMessages("topbar");
        ui.postAtTime(() -> { if (vlcMode) topBar.setVisibility(View.GONE); },
                "topbar", SystemClock.uptimeMillis() + 4000);
    }

    private void cycleAspect() {
        // Steps through fit, zoom, stretch and back to fit.
        aspect = (aspect + 1) % 3;
        aspectBtn.setText(aspect == 0 ? "Fit" : aspect == 1 ? "Zoom" : "Stretch");
        view.setResizeMode(aspect == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : aspect == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FILL);
        if (vlc != null) {
            // Clears any forced aspect ratio so that the scale type alone decides the fit.
            vlc.setAspectRatio(null);
            vlc.setVideoScale(aspect == 0 ? MediaPlayer.ScaleType.SURFACE_BEST_FIT
                    : aspect == 1 ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                    : MediaPlayer.ScaleType.SURFACE_FILL);
        }
    }

    /**
     * Each call restarts the 3.5 s timer, so rapid zapping keeps the banner up until 3.5 s after
     * the last change.
     */
    private void showBanner(String text) {
        banner.setText(text);
        banner.setVisibility(View.VISIBLE);
        ui.removeCallbacksAndMessages("banner");
        ui.postAtTime(() -> banner.setVisibility(View.GONE),
                "banner", SystemClock.uptimeMillis() + 3500);
    }

    /**
     * A new status replaces the old one and its timer, so the pill disappears showMs after the
     * latest call.
     */
    private void showStatus(String text, long showMs) {
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
        ui.removeCallbacksAndMessages("status");
        ui.postAtTime(() -> statusView.setVisibility(View.GONE),
                "status", SystemClock.uptimeMillis() + showMs);
    }

    private void showError(String reason) {
        // The channel hint is added only for playlists of more than one item, which matches zap's
        // own limit.
        errorView.setText("Can't play this stream\n\n" + reason
                + "\n\nPress OK to try again"
                + (items.length() > 1 ? " · ▲▼ to change channel" : "")
                + " · Back to exit");
        errorView.setVisibility(View.VISIBLE);
    }

    // ---- ExoPlayer ----

    @OptIn(markerClass = UnstableApi.class)
    private void buildExo() {
        // Enables extension renderers and lets ExoPlayer fall back to another decoder when one
        // fails to initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        // Buffers at least 15 s and at most 60 s, needs 2.5 s to start playback and 5 s to resume
        // after a rebuffer.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 60000, 2500, 5000)
                .build();

        // Allows http/https redirects in both directions, with a 15 s connect timeout and a 20 s
        // read timeout.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(ua)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);

        // These flags make the TS extractor accept non-IDR keyframes and find access units itself;
        // constant-bitrate seeking allows seeking in streams without an index.
        DefaultExtractorsFactory ex = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                .setConstantBitrateSeekingEnabled(true);

        exo = new ExoPlayer.Builder(this, rf)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http, ex))
                .setHandleAudioBecomingNoisy(true)
                .build();
        // With play-when-ready set, each prepare starts playback without a separate call.
        exo.setPlayWhenReady(true);
        view.setPlayer(exo);

        exo.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() { firstFrame = true; }
            @Override public void onTracksChanged(Tracks tracks) {
                // Tracks reported while VLC is active, or items without video, are ignored.
                if (vlcMode || !tracks.containsType(C.TRACK_TYPE_VIDEO)) return;
                // video track present but no decoder on this device supports it, unless ExoPlayer is forced
                if (!tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true) && !"exo".equals(engine)) {
                    switchToVlc("video format not supported by this device");
                }
            }
            @Override public void onPlaybackStateChanged(int s) {
                if (vlcMode) return;
                // Each READY hides the error panel and re-arms the picture watchdog.
                if (s == Player.STATE_READY) {
                    errorView.setVisibility(View.GONE);
                    watchForPicture();
                }
                // Only non-live items complete; an ended live item is left as it is.
                if (s == Player.STATE_ENDED && !isLive()) {
                    completed = true;
                    finishWithResult();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (vlcMode) return;
                Log.w(TAG, "exo error " + error.getErrorCodeName(), error);
                // Behind the live window: same url, restarted at the live edge.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Jumps to the live edge; prepare is needed because the error has left the
                    // player idle.
                    exo.seekToDefaultPosition();
                    exo.prepare();
                    return;
                }
                // decoder errors (4xxx) go to VLC unless ExoPlayer is forced
                boolean decoder = error.errorCode >= 4000 && error.errorCode < 5000;
                if (decoder && !"exo".equals(engine)) {
                    switchToVlc("decoder problem");
                    return;
                }
                JSONArray urls = current().optJSONArray("urls");
                if (urls != null && urlIndex + 1 < urls.length()) {
                    urlIndex++;
                    // For VOD the next url resumes at the current position, while live restarts at
                    // the default position.
                    startExo(isLive() ? 0 : exo.getCurrentPosition());
                    return;
                }
                if (!"exo".equals(engine)) {
                    // all urls failed on ExoPlayer; try VLC from the first url
                    urlIndex = 0;
                    switchToVlc("trying another engine");
                    return;
                }
                // Turns the error name into readable text, e.g.
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "io network connection failed".
                showError(error.getErrorCodeName().replace("ERROR_CODE_", "")
                        .replace('_', ' ').toLowerCase());
            }
        });
    }

    /**
     * Some decoders report playing but never render a frame. If no frame has been
     * rendered six seconds after becoming ready, hand over to VLC.
     */
    private void watchForPicture() {
        // Cancels any earlier watchdog, so at most one is pending; when the engine is forced to
        // ExoPlayer, none is armed.
        ui.removeCallbacksAndMessages("pic");
        if ("exo".equals(engine)) return;
        // Remembers the item, so after a zap within the 6 s the check does nothing.
        final int myIndex = index;
        ui.postAtTime(() -> {
            if (vlcMode || myIndex != index || exo == null || firstFrame) return;
            // Switches only when a video track exists and ExoPlayer reports playing without having
            // rendered a frame.
            if (exo.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO) && exo.isPlaying()) {
                switchToVlc("no picture from the hardware decoder");
            }
        }, "pic", SystemClock.uptimeMillis() + 6000);
    }

    private JSONObject current() {
        // Never returns null: an out-of-range index or a non-object entry yields an empty object,
        // so callers get default values.
        return items.optJSONObject(index) != null ? items.optJSONObject(index) : new JSONObject();
    }

    private boolean isLive() {
        // An item without a "live" key counts as VOD.
        return current().optBoolean("live", false);
    }

    private String currentUrl() {
        JSONArray urls = current().optJSONArray("urls");
        // A null result means there is nothing to play, and both start methods show "no stream
        // url".
        if (urls == null || urls.length() == 0) return null;
        // Clamps urlIndex to the last url, e.g. urlIndex 3 with two urls reads the url at position
        // 1.
        return urls.optString(Math.min(urlIndex, urls.length() - 1));
    }

    /**
     * Starts the item at index from its first url. Only a forced "vlc" engine starts VLC directly;
     * otherwise stopVlc leaves VLC mode, so after a fallback, zapping in auto mode tries ExoPlayer
     * again.
     */
    private void playCurrent(long startAtMs) {
        urlIndex = 0;
        firstFrame = false;
        JSONObject ch = current();
        titleView.setText(ch.optString("title"));
        subView.setText(ch.optString("sub"));
        liveBadge.setVisibility(isLive() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(View.GONE);

        if ("vlc".equals(engine)) {
            startVlc(startAtMs);
        } else {
            stopVlc();
            startExo(startAtMs);
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    private void startExo(long startAtMs) {
        String url = currentUrl();
        if (url == null) {
            // An item without urls stops the previous one instead of leaving it playing.
            exo.stop();
            showError("no stream url");
            return;
        }
        // Cleared again so the watchdog cannot count a frame from the previous url.
        firstFrame = false;
        // The view is made visible again because startVlc hides it.
        view.setVisibility(View.VISIBLE);

        MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
        String low = url.toLowerCase();
        // Any url containing ".m3u8" or "/hls/", query strings included, is marked as HLS; other
        // urls are left to the media source factory.
        if (low.contains(".m3u8") || low.contains("/hls/")) {
            mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        if (isLive()) {
            // Live items aim to play 8 s behind the live edge.
            mb.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(8000).build());
        }
        // A start of 0 maps to C.TIME_UNSET, which means the default position (the live edge for
        // live items).
        exo.setMediaItem(mb.build(), startAtMs > 0 ? startAtMs : C.TIME_UNSET);
        exo.prepare();
        exo.play();
    }

    // ---- VLC fallback ----

    /**
     * Hand the current stream to VLC mid-play and hide the ExoPlayer view. VOD resumes
     * where it left off; live starts fresh.
     */
    private void switchToVlc(String reason) {
        // Further triggers while already in VLC mode are ignored.
        if (vlcMode) return;
        Log.i(TAG, "switching to VLC: " + reason);
        // The position is read before startVlc stops ExoPlayer; live items always restart at 0.
        long at = isLive() ? 0 : (exo != null ? Math.max(0, exo.getCurrentPosition()) : 0);
        showStatus("Switching to VLC engine…", 2500);
        startVlc(at);
    }

    private void startVlc(long startAtMs) {
        String url = currentUrl();
        if (url == null) {
            if (vlc != null) vlc.stop();
            showError("no stream url");
            return;
        }
        // The flag is set before ExoPlayer is stopped, so that player's listener callbacks return
        // early from this point on.
        vlcMode = true;
        // Cancels the picture watchdog because ExoPlayer is no longer playing.
        ui.removeCallbacksAndMessages("pic");
        if (exo != null) {
            exo.stop();
            exo.clearMediaItems();
        }
        view.setVisibility(View.GONE);
        engineBadge.setVisibility(View.VISIBLE);

        if (libVlc == null) {
            // These options give 3 s of network and live caching, HTTP reconnects, audio
            // time-stretching and yadif deinterlacing.
            ArrayList<String> args = new ArrayList<>();
            args.add("--network-caching=3000");
            args.add("--live-caching=3000");
            args.add("--http-reconnect");
            args.add("--audio-time-stretch");
            args.add("--deinterlace=-1");
            args.add("--deinterlace-mode=yadif");
            libVlc = new LibVLC(this, args);
        }
        if (vlcLayout == null) {
            vlcLayout = new VLCVideoLayout(this);
            // Index 1 places the VLC surface above PlayerView and below every overlay.
            root.addView(vlcLayout, 1, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        vlcLayout.setVisibility(View.VISIBLE);

        if (vlc == null) {
            vlc = new MediaPlayer(libVlc);
            vlc.attachViews(vlcLayout, null, false, false);
            // The listener is attached once. It reads current() and urlIndex when each event
            // arrives, so it follows later zaps and retries.
            vlc.setEventListener(ev -> {
                switch (ev.type) {
                    case MediaPlayer.Event.EncounteredError:
                        // try the next url for this item before giving up
                        JSONArray urls = current().optJSONArray("urls");
                        // VLC steps through the item's urls the same way ExoPlayer does; every
                        // retry starts at 0.
                        if (urls != null && urlIndex + 1 < urls.length()) {
                            urlIndex++;
                            restartVlc(0);
                        } else {
                            showError("the stream could not be opened (offline, blocked or unsupported)");
                        }
                        break;
                    case MediaPlayer.Event.EndReached:
                        if (!isLive()) {
                            completed = true;
                            finishWithResult();
                        } else {
                            // live stream ended: reconnect
                            stopVlc();
                            startVlc(0);
                        }
                        break;
                    case MediaPlayer.Event.Playing:
                        errorView.setVisibility(View.GONE);
                        break;
                }
            });
        }
        // The order is: load and play the media, apply the current aspect choice, then show the
        // top bar for 4 s.
        restartVlc(startAtMs);
        applyVlcAspect();
        flashTopBar();
    }

    /**
     * Builds a fresh Media for each start; it does nothing when there is no url or no player yet.
     */
    private void restartVlc(long startAtMs) {
        String url = currentUrl();
        if (url == null || vlc == null) return;
        Media m = new Media(libVlc, Uri.parse(url));
        // Turns hardware decoding on without forcing it.
        m.setHWDecoderEnabled(true, false);
        m.addOption(":http-user-agent=" + ua);
        m.addOption(":network-caching=3000");
        // The option takes seconds, e.g. 95000 ms gives ":start-time=95.0".
        if (startAtMs > 0) m.addOption(":start-time=" + (startAtMs / 1000.0));
        vlc.setMedia(m);
        // The local Media is released once it has been handed to the player.
        m.release();
        vlc.play();
    }

    private void applyVlcAspect() {
        if (vlc == null) return;
        vlc.setVideoScale(aspect == 0 ? MediaPlayer.ScaleType.SURFACE_BEST_FIT
                : aspect == 1 ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                : MediaPlayer.ScaleType.SURFACE_FILL);
    }

    /**
     * Stops and hides VLC but keeps the player for reuse; the bar is shown so that the controller
     * listener can take over again.
     */
    private void stopVlc() {
        if (vlc != null) vlc.stop();
        if (vlcLayout != null) vlcLayout.setVisibility(View.GONE);
        vlcMode = false;
        engineBadge.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
    }

    // ---- channel zap ----

    private void zap(int delta) {
        // Needs at least two items to change channel.
        if (items.length() < 2) return;
        // Wraps in both directions; with 5 items, index 0 and delta -1 give ((-1 % 5) + 5) % 5 =
        // 4.
        index = ((index + delta) % items.length() + items.length()) % items.length();
        // A new channel always starts at its default position.
        playCurrent(0);
        JSONObject ch = current();
        String sub = ch.optString("sub");
        showBanner(ch.optString("title") + (sub.isEmpty() ? "" : "\n" + sub));
    }

    // ---- input ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int code = ev.getKeyCode();
        // Back and Escape are consumed on both down and up, but act only on an uncanceled up, so
        // one press finishes once.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (ev.getAction() == KeyEvent.ACTION_UP && !ev.isCanceled()) handleBack();
            return true;
        }
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            // True only in ExoPlayer mode with the controller fully shown; then D-pad up and down
            // move within the controller instead of zapping.
            boolean controlsUp = !vlcMode && view.isControllerFullyVisible();
            // controls hidden: d-pad up/down zap between channels
            if (errorView.getVisibility() == View.VISIBLE
                    && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                // retry from the first url
                long at = isLive() ? 0 : position();
                if (vlcMode) {
                    urlIndex = 0;
                    errorView.setVisibility(View.GONE);
                    restartVlc(at);
                } else {
                    playCurrent(at);
                }
                return true;
            }
            // Channel keys always zap; D-pad keys zap only when the controls are hidden and there
            // is more than one item.
            if (code == KeyEvent.KEYCODE_CHANNEL_UP
                    || (!controlsUp && code == KeyEvent.KEYCODE_DPAD_UP && items.length() > 1)) {
                zap(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_CHANNEL_DOWN
                    || (!controlsUp && code == KeyEvent.KEYCODE_DPAD_DOWN && items.length() > 1)) {
                zap(1);
                return true;
            }
            // These keys cycle the aspect mode and reveal it on whichever bar belongs to the
            // active engine.
            if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO
                    || code == KeyEvent.KEYCODE_TV_ZOOM_MODE) {
                cycleAspect();
                if (!vlcMode) view.showController();
                else flashTopBar();
                return true;
            }
            // Without a controller in VLC mode, the play/pause and seek keys are handled here.
            if (vlcMode && vlc != null) {
                if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_SPACE) {
                    boolean was = vlc.isPlaying();
                    if (was) vlc.pause(); else vlc.play();
                    showStatus(was ? "❚❚  Paused" : "▶  Playing", 1500);
                    flashTopBar();
                    return true;
                }
                if (!isLive() && (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                    // Seeks 10 s forward, e.g. from 65000 ms to 75000 ms, and shows "+10 s · 1:15
                    // / total".
                    vlc.setTime(vlc.getTime() + 10000);
                    showStatus("+10 s  ·  " + fmt(vlc.getTime()) + " / " + fmt(vlc.getLength()), 1500);
                    return true;
                }
                if (!isLive() && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                    // Rewind stops at 0.
                    vlc.setTime(Math.max(0, vlc.getTime() - 10000));
                    showStatus("−10 s  ·  " + fmt(vlc.getTime()) + " / " + fmt(vlc.getLength()), 1500);
                    return true;
                }
                // Any other key pressed in VLC mode only flashes the bar and then falls through to
                // the default handling.
                flashTopBar();
            }
        }
        // everything else goes to the player view's controller (ExoPlayer mode)
        if (vlcMode) return super.dispatchKeyEvent(ev);
        // In ExoPlayer mode the player view gets the key first, so its controller can use it.
        return view.dispatchKeyEvent(ev) || super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // VLC mode: a tap below the top bar shows the bar, or toggles pause if the bar is
        // already up. On ExoPlayer the player view handles taps itself.
        if (vlcMode && ev.getAction() == MotionEvent.ACTION_UP
                // the bar sits at the top; a tap there should hit its buttons
                && vlc != null && !(topBar.getVisibility() == View.VISIBLE
                        && ev.getRawY() < topBarBottom())) {
            // A tap toggles pause only when the bar is already visible; otherwise it just shows
            // the bar.
            if (topBar.getVisibility() == View.VISIBLE) {
                boolean was = vlc.isPlaying();
                if (was) vlc.pause(); else vlc.play();
                showStatus(was ? "❚❚  Paused" : "▶  Playing", 1200);
            }
            flashTopBar();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the screen Y of the bar's bottom edge, which can be compared with the raw screen Y
     * of a touch.
     */
    private int topBarBottom() {
        int[] loc = new int[2];
        topBar.getLocationOnScreen(loc);
        return loc[1] + topBar.getHeight();
    }

    private static String fmt(long ms) {
        // Negative times are clamped to 0; e.g. 3725000 ms gives "1:02:05" and 75000 ms gives
        // "1:15".
        long s = Math.max(0, ms / 1000);
        if (s >= 3600) return String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private long position() {
        // Reports the time of the active engine, never below 0.
        if (vlcMode && vlc != null) return Math.max(0, vlc.getTime());
        return exo != null ? Math.max(0, exo.getCurrentPosition()) : 0;
    }

    private long duration() {
        if (vlcMode && vlc != null) return Math.max(0, vlc.getLength());
        if (exo == null) return 0;
        long d = exo.getDuration();
        // An unknown duration, such as on a live stream, is reported as 0.
        return d == C.TIME_UNSET ? 0 : d;
    }

    private void handleBack() {
        finishWithResult();
    }

    /**
     * Routes to the same handler as the key and gesture paths.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    private void finishWithResult() {
        // The guard stops a second call, e.g. from both back paths, from sending the result twice.
        if (isFinishing()) return;
        Intent i = new Intent();
        i.putExtra("position", position());
        i.putExtra("duration", duration());
        i.putExtra("index", index);
        i.putExtra("completed", completed);
        i.putExtra("next", next);
        // The result is always RESULT_OK, even on back, so the caller reads the flags to tell the
        // cases apart.
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // pause while in the background
        if (!isFinishing()) {
            // Pausing both players is harmless, since only one of them is playing at a time.
            if (exo != null) exo.pause();
            if (vlc != null && vlc.isPlaying()) vlc.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only the active engine; this also runs right after onCreate, when ExoPlayer is
        // already playing.
        if (vlcMode && vlc != null) vlc.play();
        else if (exo != null) exo.play();
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending UI callback so that none runs against released players.
        ui.removeCallbacksAndMessages(null);
        if (exo != null) {
            exo.release();
            exo = null;
        }
        if (vlc != null) {
            vlc.stop();
            vlc.detachViews();
            vlc.release();
            vlc = null;
        }
        if (libVlc != null) {
            // LibVLC is released last, after the MediaPlayer created from it.
            libVlc.release();
            libVlc = null;
        }
        super.onDestroy();
    }
}
