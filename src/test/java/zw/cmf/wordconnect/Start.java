package zw.cmf.wordconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/**
 * The app's start here, with Robolectric as its host: launches MainActivity from the launcher
 * intent with an "href" extra (-Dhref=...) and prints the page the WebView loaded and what
 * takeHref answered the page. Not part of the test run: mvn -q test -Dtest=Start -Dhref='#/votd'
 */
public class Start extends PageTest {
    @Test public void start() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity.class)
            .putExtra("href", System.getProperty("href", "#/votd")));
        System.out.println("WebView loaded: " + shadowOf(webView()).getLastLoadedUrl());
        System.out.println("takeHref answered the page: " + ok("takeHref", "{}"));
    }
}
