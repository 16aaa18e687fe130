/*
 * Hosts the Capacitor web app and connects it to Android. It registers CmfNativePlugin before
 * super.onCreate and routes back presses through the page's cmfBack function. It stores an "href"
 * intent extra in CmfNativePlugin.pendingHref on first launch and on each new intent.
 * Picture-in-Picture runs on static state shared by armPip, enterPip and onUserLeaveHint. PiP mode
 * changes and onStop are reported to the page as cmfpip and cmfstop window events.
 */
package zw.cmf.wordconnect;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

// Capacitor bridge activity. Registers CmfNativePlugin and adds the Android
// back-stack integration (goBack), deep-link intent pickup (grab/onNewIntent),
// and Picture-in-Picture plumbing (armPip/enterPip).
public class MainActivity extends BridgeActivity {

    // Picture-in-Picture state. `pipOn` gates automatic entry; pipW/pipH hold
    // the last valid aspect ratio.
    static boolean pipOn = false;
    /**
     * The ratio starts at 16:9 and is replaced only when both new values are positive, so
     * armPip(a, true, 0, 0) keeps the previous ratio.
     */
    static int pipW = 16, pipH = 9;

    // PiP needs API 26+ and the system feature.
    static boolean pipSupported(Activity a) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    static PictureInPictureParams pipParams(int w, int h, boolean auto) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(w, h));
        // Auto-enter lets API 31+ enter PiP by itself on leaving; below 31 onUserLeaveHint enters
        // it manually instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(auto);
            b.setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    static void armPip(Activity a, boolean on, int w, int h) {
        // pipOn and the ratio are stored before the support check, so they persist even where PiP
        // is unavailable; failures from setPictureInPictureParams are swallowed.
        pipOn = on;
        if (w > 0 && h > 0) { pipW = w; pipH = h; }
        if (!pipSupported(a)) return;
        try {
            a.setPictureInPictureParams(pipParams(pipW, pipH, on));
        } catch (Exception ignored) {}
    }

    static boolean enterPip(Activity a, int w, int h) {
        if (!pipSupported(a)) return false;
        if (w > 0 && h > 0) { pipW = w; pipH = h; }
        try {
            // Passing pipOn as the auto flag keeps the armed auto-enter setting while entering;
            // returns false when unsupported or on any exception.
            return a.enterPictureInPictureMode(pipParams(pipW, pipH, pipOn));
        } catch (Exception e) { return false; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge created there includes the plugin.
        registerPlugin(CmfNativePlugin.class);
        CmfNativePlugin.checkBundled(this);
        super.onCreate(savedInstanceState);
        // getIntent covers cold launches; onNewIntent covers intents delivered while running.
        grab(getIntent());
        // Hardware/gesture back: ask web `cmfBack()` first; only when JS has no
        // handler do we step browser history (canGoBack).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goBack(); }
        });
    }

    private void goBack() {
        final WebView wv = getBridge() == null ? null : getBridge().getWebView();
        if (wv == null) { moveTaskToBack(true); return; }
        try {
            wv.evaluateJavascript(
                "(function(){try{return window.cmfBack?(window.cmfBack()?'1':'0'):'n'}catch(e){return 'n'}})()",
                value -> {
                    // The script yields '1' if cmfBack handled it, '0' if it declined, 'n' if
                    // absent or it threw; the callback value arrives JSON-quoted, e.g. "\"1\"",
                    // hence the quote stripping. A '0' skips history and backgrounds the task.
                    String v = value == null ? "n" : value.replace("\"", "");
                    if ("1".equals(v)) return;          // JS handled the back press
                    if ("n".equals(v) && wv.canGoBack()) wv.goBack();
                    else moveTaskToBack(true);          // no cmfBack / nothing left to pop
                });
        } catch (Exception e) { moveTaskToBack(true); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        grab(intent);
    }

    private void grab(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("href")) {
            String href = intent.getStringExtra("href");
            // Only a non-empty href overwrites the pending one; an empty extra leaves any earlier
            // value.
            if (href != null && !href.isEmpty()) CmfNativePlugin.pendingHref = href;
        }
    }

    // Enter PiP on Home/swipe-up when armed (API 31+ uses auto-enter instead).
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Limited to API 26–30, since 31+ relies on auto-enter set through pipParams.
        if (pipOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            enterPip(this, pipW, pipH);
        }
    }

    // Tell the web app when PiP mode changes.
    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        try {
            // Payload is e.g. { "on": true }.
            getBridge().triggerWindowJSEvent("cmfpip",
                "{ \"on\": " + inPip + " }");
        } catch (Exception ignored) {}
    }

    // Tell the web app when the activity leaves the foreground.
    @Override
    public void onStop() {
        super.onStop();
        try { getBridge().triggerWindowJSEvent("cmfstop", "{}"); } catch (Exception ignored) {}
    }
}
