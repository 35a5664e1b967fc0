package com.lanrolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityLoadsTheAppWithFlixieOnItsBridge() throws Exception {
        MainActivity app = Host.startApp();
        // Passes only if MainActivity registers the plugin before super.onCreate builds the
        // bridge.
        assertTrue(app.getBridge().getPlugin("Flixie").getInstance() instanceof FlixiePlugin);
        assertEquals("https://localhost", shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
    }
}
