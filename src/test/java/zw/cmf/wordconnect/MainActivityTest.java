/*
 * Launches MainActivity under Robolectric and checks how it works with the page. The bundled
 * index.html is served with CmfNative registered, hrefs from the launch intent and later intents
 * reach takeHref, and back presses follow the page's window.cmfBack answer. Picture-in-picture and
 * stop events are sent to the page as script, PiP plugin calls reach the activity's static state,
 * and checkBundled clears the server path only after the update time changes.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends PageTest {

    @Test public void launchLoadsTheBundledPageWithCmfNative() throws Exception {
        MainActivity a = launch(new Intent(ctx, MainActivity.class));
        assertNotNull(a.getBridge().getPlugin("CmfNative"));
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertEquals(a.getBridge().getAppUrl(), url);
        // A proxy implements WebResourceRequest: getUrl gives index.html under the app URL,
        // getMethod gives GET, boolean methods give false, and every other method gives an empty
        // map.
        WebResourceRequest get = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.withAppendedPath(Uri.parse(url), "index.html")
                : m.getName().equals("getMethod") ? "GET" : m.getReturnType() == boolean.class ? false : new HashMap<>());
        // The "\\A" delimiter makes next() return the whole stream at once.
        String page = new Scanner(a.getBridge().getLocalServer().shouldInterceptRequest(get).getData()).useDelimiter("\\A").next();
        assertTrue(page.contains("<title>CMF WordConnect</title>"));
    }

    @Test public void hrefFromLaunchAndLaterIntentsReachesThePage() throws Exception {
        launch(new Intent(ctx, MainActivity.class).putExtra("href", "#/votd"));
        assertEquals("#/votd", ok("takeHref", "{}").getString("href"));
        // takeHref is one-shot: the second call finds nothing pending.
        assertEquals("", ok("takeHref", "{}").getString("href"));
        ac.newIntent(new Intent(ctx, MainActivity.class).putExtra("href", "#/pray"));
        // An intent with an empty href does not overwrite the pending "#/pray".
        ac.newIntent(new Intent(ctx, MainActivity.class).putExtra("href", ""));
        assertEquals("#/pray", ok("takeHref", "{}").getString("href"));
    }

    @Test public void backPressActsOnTheCmfBackAnswer() {
        MainActivity a = launch(new Intent(ctx, MainActivity.class));
        ShadowWebView wv = shadowOf(webView());
        // With history to go back to, a back press asks the page first through window.cmfBack.
        wv.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(wv.getLastEvaluatedJavascript().contains("window.cmfBack"));
        // Answer "1" means the page handled it: no goBack and no move to the background. "n" makes
        // the WebView go back, and "0" moves the task to the back.
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(0, wv.getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertEquals(1, wv.getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, wv.getGoBackInvocations());
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void stopAndPipChangesAreSentToThePage() throws Exception {
        MainActivity a = launch(new Intent(ctx, MainActivity.class));
        a.onPictureInPictureModeChanged(true, a.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        // The PiP change reaches the page as a "cmfpip" window event that carries on: true.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("\"cmfpip\", \"window\", { \"on\": true }"));
        ac.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("\"cmfstop\""));
    }

    @Test public void pipCallsReachTheActivity() throws Exception {
        launch(new Intent(ctx, MainActivity.class));
        // PiP is not declared as a feature yet, so supported is false, although pipOn and pipW are
        // still stored.
        assertFalse(ok("armPip", "{\"on\":true,\"w\":4,\"h\":3}").getBoolean("supported"));
        assertTrue(MainActivity.pipOn);
        assertEquals(4, MainActivity.pipW);
        // Once the feature is declared, enterPip succeeds even with a 0 by 0 size.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(ok("enterPip", "{\"w\":0,\"h\":0}").getBoolean("ok"));
        assertTrue(ac.get().isInPictureInPictureMode());
    }

    @Test public void checkBundledClearsTheServerPathOnlyAfterAnUpdate() {
        MainActivity a = launch(new Intent(ctx, MainActivity.class));
        SharedPreferences cap = ctx.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        cap.edit().putString("serverBasePath", "/data/bundle").apply();
        CmfNativePlugin.checkBundled(a);
        // The path survives, so the current update time already counts as seen.
        assertEquals("/data/bundle", cap.getString("serverBasePath", null));
        // Moving lastUpdateTime on by 60,000 ms looks like an update to checkBundled.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).lastUpdateTime += 60_000;
        CmfNativePlugin.checkBundled(a);
        assertFalse(cap.contains("serverBasePath"));
    }
}
