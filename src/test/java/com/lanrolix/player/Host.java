package com.lanrolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;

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

    private static int calls;

    /** Posts a call the way the web page does, through the bridge's androidBridge interface. */
    static String post(MainActivity app, String method, String options) throws Exception {
        String id = method + (++calls);
        MessageHandler bridge = (MessageHandler) shadowOf(app.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Flixie\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the bridge's answer to the page for that call: {success, data} or {error}. */
    static JSONObject answer(MainActivity app, String id) throws Exception {
        String[] js = new String[1];
        await(() -> (js[0] = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript()) != null
                && js[0].contains("\"callbackId\":\"" + id + "\""));
        return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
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
