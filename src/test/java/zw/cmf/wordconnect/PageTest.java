/*
 * Serves as the base of each test here. Before each test it registers a WebView package with
 * ShadowWebView and resets the static pendingHref, which would otherwise carry over between tests.
 * call launches MainActivity if no test has yet, posts a bridge message through the androidBridge
 * JavaScript interface, and polls the last evaluated script for the fromNative answer with the
 * same callbackId. ok wraps call for calls that must succeed.
 */
package zw.cmf.wordconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the launcher does and calls CmfNative the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by launch; call checks it for null to start the activity on first use.
     */
    ActivityController<MainActivity> ac;
    /**
     * Counts up so each message gets a fresh callbackId, and an earlier answer is never taken for
     * the current one.
     */
    private int calls = 0;

    @Before public void webViewPackage() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(p);
        // pendingHref is static, so an href left by an earlier test would leak into the next
        // takeHref.
        CmfNativePlugin.pendingHref = null;
    }

    MainActivity launch(Intent i) {
        // setup() runs the whole start-up lifecycle, so the bridge and WebView exist when it
        // returns.
        ac = Robolectric.buildActivity(MainActivity.class, i).setup();
        return ac.get();
    }

    NotificationManager nm() { return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); }
    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)); }

    WebView webView() { return ac.get().getBridge().getWebView(); }

    /** Posts {pluginId: "CmfNative", methodName, options} to androidBridge; returns fromNative's argument. */
    JSONObject call(String method, String options) throws Exception {
        if (ac == null) launch(new Intent(ctx, MainActivity.class));
        String id = String.valueOf(++calls);
        // The interface object's class is Capacitor's own, so postMessage is found and invoked by
        // reflection.
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"callbackId\":\"" + id
            + "\",\"pluginId\":\"CmfNative\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Waits up to 1000 rounds of 10 ms, idling the main looper so the plugin's answer gets
        // evaluated.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                // 28 is the length of "window.Capacitor.fromNative("; dropping the final character
                // removes the closing ")", which leaves the JSON answer.
                JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
                // Only the last evaluated script is visible; an answer for another id is skipped
                // and polling goes on.
                if (id.equals(r.getString("callbackId"))) return r;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** The resolved data of a call that must succeed. */
    JSONObject ok(String method, String options) throws Exception {
        JSONObject r = call(method, options);
        // A failed call throws with the whole answer, which includes the error message.
        if (!r.getBoolean("success")) throw new AssertionError(r.toString());
        // data is null when the method resolved with no value.
        return r.optJSONObject("data");
    }
}
