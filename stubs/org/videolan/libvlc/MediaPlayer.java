// Stand-in for LibVLC's MediaPlayer, which decodes on Android's native libraries. It decodes
// nothing: play() opens the media's uri off the main thread and reports Playing, or
// EncounteredError when the uri can't be opened; the state and the time are kept here.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public static class Event {
        public static final int Playing = 1;
        public static final int EndReached = 2;
        public static final int EncounteredError = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean playing;
    private boolean opening;
    private boolean opened;
    private long time;
    // bumped by every new media and stop, so an open that finishes late reports nothing
    private int generation;

    public MediaPlayer(LibVLC vlc) {
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles,
                            boolean textureView) {
    }

    public void detachViews() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        time = 0;
        for (String o : media.options) {
            if (o.startsWith(":start-time=")) {
                time = (long) (Double.parseDouble(o.substring(12)) * 1000);
            }
        }
    }

    /** Resumes an opened media; else opens it once and reports the outcome. */
    public void play() {
        if (media == null || opening) return;
        if (opened) {
            playing = true;
            return;
        }
        opening = true;
        final int gen = generation;
        final String uri = media.uri.toString();
        new Thread(() -> {
            boolean ok;
            try {
                URLConnection con = new URL(uri).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                con.connect();
                ok = !(con instanceof HttpURLConnection)
                        || ((HttpURLConnection) con).getResponseCode() < 400;
                if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
            } catch (Exception e) {
                ok = false;
            }
            final boolean opened = ok;
            main.post(() -> {
                if (gen != generation) return;
                opening = false;
                this.opened = opened;
                playing = opened;
                if (listener != null) {
                    listener.onEvent(new Event(opened ? Event.Playing : Event.EncounteredError));
                }
            });
        }, "vlc-open").start();
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        generation++;
        playing = opening = opened = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Gives only what setMedia or setTime stored, so in this stub the time does not advance during
     * play, unlike LibVLC, where it follows playback.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Always 0 in this stub, unlike LibVLC, which gives the media's length in ms once it is known.
     */
    public long getLength() {
        return 0;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void release() {
        stop();
    }
}
