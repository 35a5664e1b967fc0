package com.lanrolix.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The start: Capacitor's web-app shell with the Flixie plugin on its bridge. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle b) {
        // The bridge is built in super.onCreate, so the plugin is registered first.
        registerPlugin(FlixiePlugin.class);
        super.onCreate(b);
    }
}
