package com.lanrolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the device, which Robolectric lacks: a WebView provider, and no service
 * worker controller (so the bridge is told not to ask for one).
 */
final class Host {
    private Host() {}

    static MainActivity startApp() throws Exception {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(provider);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        Field config = BridgeActivity.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(c.get(), new CapConfig.Builder(c.get())
                .setResolveServiceWorkerRequests(false).create());
        return c.setup().get();
    }

    /** Posts a call the way the web page does, through the bridge's androidBridge interface. */
    static void call(MainActivity app, String method, String options) throws Exception {
        Object bridge = shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge,
                "{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"Flixie\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** The last answer the bridge sent to the page, null before the first. */
    static JSONObject answer(MainActivity app) throws Exception {
        String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /**
     * Runs the main looper until the condition holds: plugin calls, loads and opens run on other
     * threads, and ExoPlayer's retries wait on the clock, which moves 100 ms a round.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
