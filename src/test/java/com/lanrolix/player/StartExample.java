package com.lanrolix.player;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example (README): starts the app on its host and prints what the bridge holds. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Bridge bridge = Host.startApp().getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
