package com.soltatia.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Routes the microphone to a Bluetooth headset.
 *
 * This plugin forces the comm route onto such a headset:
 *   - Android 12+ : AudioManager.setCommunicationDevice(TYPE_BLUETOOTH_SCO)
 *   - older versions : MODE_IN_COMMUNICATION + startBluetoothSco()/setBluetoothScoOn(true)
 *
 * Call stop() when listening ends to hand the route back.
 */
@CapacitorPlugin(name = "BluetoothSco")
public class BluetoothScoPlugin extends Plugin {

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Force the comm route to a connected headset; resolves {name} on success. */
    @PluginMethod
    public void start(PluginCall call) {
        AudioManager am = am();
        // Set before routing on both paths; every reject path sets it back to MODE_NORMAL.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) continue;
                if (am.setCommunicationDevice(d)) {
                    JSObject r = new JSObject();
                    // A null product name becomes the text "null".
                    r.put("name", String.valueOf(d.getProductName()));
                    call.resolve(r);
                    return;
                }
                // Only the first SCO device is tried; if it refuses, no other is attempted and
                // start rejects.
                break;
            }
            // Undo the mode set above so a failed start leaves normal mode.
            am.setMode(AudioManager.MODE_NORMAL);
            call.reject("No Bluetooth headset connected. Pair and connect it in Android Bluetooth settings first.");
            return;
        }

        if (!am.isBluetoothScoAvailableOffCall()) {
            am.setMode(AudioManager.MODE_NORMAL);
            call.reject("This phone does not support Bluetooth headset recording.");
            return;
        }
        // The SCO link comes up asynchronously, so resolving here does not mean audio is routed
        // yet; isOn reports the current state.
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        JSObject r = new JSObject();
        r.put("name", "Bluetooth headset");
        call.resolve(r);
    }

    /** Is the comm route currently on a Bluetooth headset? */
    @PluginMethod
    public void isOn(PluginCall call) {
        AudioManager am = am();
        boolean on;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo d = am.getCommunicationDevice();
            // Null when no communication device is selected.
            on = d != null && d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        } else {
            on = am.isBluetoothScoOn();
        }
        JSObject r = new JSObject();
        r.put("on", on);
        call.resolve(r);
    }

    /** Release the route back to the normal audio behaviour. */
    @PluginMethod
    public void stop(PluginCall call) {
        AudioManager am = am();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        } else {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
        // Reset only after the route is released.
        am.setMode(AudioManager.MODE_NORMAL);
        call.resolve();
    }
}
