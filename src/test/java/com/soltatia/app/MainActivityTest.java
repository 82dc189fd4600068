/*
 * Tests, under Robolectric, that MainActivity loads its page with the BluetoothSco plugin
 * registered, and that the plugin's start, isOn and stop calls move AudioManager between normal
 * and communication mode. Each test builds a fresh activity and sets up the shadow AudioManager's
 * devices or SCO availability. It then drives the plugin through the call helper, which posts a
 * bridge message and waits for the JavaScript callback that carries the result.
 */
package com.soltatia.app;

import static android.media.AudioDeviceInfo.*;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder;

import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private AudioManager am;
    /**
     * Counts calls so each callbackId is unique within a test, letting a reply be matched to its
     * own request.
     */
    private int calls;

    @Before
    public void start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        am = activity.getSystemService(AudioManager.class);
    }

    private JSObject call(String method) throws Exception {
        // The id is kept as the exact JSON fragment, for example "callbackId":"1" on the first
        // call, so it can be found again in the evaluated JavaScript.
        String id = "\"callbackId\":\"" + ++calls + "\"";
        var webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{" + id + ",\"pluginId\":\"BluetoothSco\",\"methodName\":\"" + method + "\"}");
        // Polls up to 500 times with 10 ms sleeps, about five seconds in total. Each pass idles
        // the main looper so posted work runs. If no reply arrives, it fails with an
        // AssertionError naming the method.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) {
                // The text between the first '(' and the last ')' is parsed as the result object.
                // Its success flag picks the data object for a resolve or the error object for a
                // reject.
                JSObject r = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                return r.getJSObject(r.getBool("success") ? "data" : "error");
            }
            Thread.sleep(10);
        }
        throw new AssertionError(method);
    }

    @Test
    public void startsWithPluginAndPage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("BluetoothSco"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void routesToFirstScoDeviceAndBack() throws Exception {
        AudioDeviceInfo sco = newBuilder().setType(TYPE_BLUETOOTH_SCO).build();
        shadowOf(am).setAvailableCommunicationDevices(List.of(
            newBuilder().setType(TYPE_BUILTIN_EARPIECE).build(), sco, newBuilder().setType(TYPE_BLUETOOTH_SCO).build()));
        // The earpiece comes first and sco is the first of two SCO devices, so a matching name
        // shows that the first SCO device was chosen.
        assertEquals(String.valueOf(sco.getProductName()), call("start").getString("name"));
        assertSame(sco, am.getCommunicationDevice());
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(call("isOn").getBool("on"));
        call("stop");
        assertNull(am.getCommunicationDevice());
        assertEquals(MODE_NORMAL, am.getMode());
        assertFalse(call("isOn").getBool("on"));
    }

    @Test
    public void startRejectsWithoutScoOrWhenItRefuses() throws Exception {
        shadowOf(am).setAvailableCommunicationDevices(List.of(newBuilder().setType(TYPE_BUILTIN_EARPIECE).build()));
        String noHeadset = call("start").getString("message");
        assertTrue(noHeadset.startsWith("No Bluetooth headset connected."));
        assertEquals(MODE_NORMAL, am.getMode());
        shadowOf(am).setAvailableCommunicationDevices(List.of(newBuilder().setType(TYPE_BLUETOOTH_SCO).build()));
        // Locking the device makes the routing request fail, so start rejects with the same
        // message as when no headset is present, and the mode stays normal.
        shadowOf(am).lockCommunicationDevice(true);
        assertEquals(noHeadset, call("start").getString("message"));
        assertEquals(MODE_NORMAL, am.getMode());
    }

    @Test
    public void beforeAndroid12UsesSco() throws Exception {
        // Setting SDK_INT to 30 takes the pre-Android 12 path. Without off-call SCO availability,
        // start rejects.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        assertEquals("This phone does not support Bluetooth headset recording.", call("start").getString("message"));
        assertEquals(MODE_NORMAL, am.getMode());
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        assertEquals("Bluetooth headset", call("start").getString("name"));
        assertTrue(call("isOn").getBool("on"));
        call("stop");
        assertFalse(am.isBluetoothScoOn());
        assertEquals(MODE_NORMAL, am.getMode());
        assertFalse(call("isOn").getBool("on"));
    }
}
