/*
 * Starts the app's web bridge activity with the Bluetooth headset plugin made available to it.
 */
package com.soltatia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge includes this plugin when it is built.
        registerPlugin(BluetoothScoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
