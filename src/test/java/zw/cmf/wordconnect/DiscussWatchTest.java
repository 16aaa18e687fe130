/*
 * Runs the discussion watcher against a local DiscussServer. Posts are added over HTTP, the
 * watcher's repeating alarm is fired, and the test waits until the stored "last" id or the
 * notification shows that the check has finished. The first check only records the newest id. A
 * later post by someone else raises a notification, a post by the user itself only moves "last"
 * on, and a wrong key leaves both untouched.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import discuss.DiscussServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class DiscussWatchTest extends PageTest {

    /** Adds a post the way the web app does. */
    static void post(String url, String row) throws Exception {
        // Posts to the bd_posts table with the apikey header; 201 means the server created the
        // row.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/rest/v1/bd_posts").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("apikey", "anon");
        c.getOutputStream().write(row.getBytes("UTF-8"));
        assertEquals(201, c.getResponseCode());
    }

    /** Fires the watcher's alarm and waits until its poll has done what `done` looks for. */
    void poll(BooleanSupplier done) throws Exception {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Waits up to 300 rounds of 10 ms, about 3 s, because the poll finishes off the main
        // thread. The loop ends as soon as done holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }

    String last() { return CmfDiscussWatch.sp(ctx).getString("last", ""); }

    @Test public void newPostsByOthersRaiseTheNotificationOnly() throws Exception {
        // Port 0 lets the system pick a free port, read back on the next line.
        HttpServer server = DiscussServer.start(0, "anon");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            post(url, "{\"id\":1,\"user_id\":\"u2\",\"vref\":\"John 3:16\"}");
            // This url ends in a slash, while the set-up at 310 has none, so both forms are used.
            ok("discussWatch", "{\"url\":\"" + url + "/\",\"key\":\"anon\",\"uid\":\"me\"}");
            // 900,000 ms is a 15-minute repeat.
            assertEquals(900_000, alarms().peekNextScheduledAlarm().getIntervalMs());
            poll(() -> last().equals("1"));
            assertEquals("1", last());
            // Post 1 existed before the watcher started, so recording it raises nothing.
            assertNull(shadowOf(nm()).getNotification(CmfDiscussWatch.NID));

            post(url, "{\"id\":2,\"user_id\":\"u3\",\"vref\":\"Ps 23:1\"}");
            poll(() -> shadowOf(nm()).getNotification(CmfDiscussWatch.NID) != null);
            Notification n = shadowOf(nm()).getNotification(CmfDiscussWatch.NID);
            // The title carries the new post's vref, and the tap opens the reading page with ds=1.
            assertEquals("✝ New revelation shared on Ps 23:1", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("#/read?ds=1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("href"));

            // Notifications are cleared so the later absence check covers only the user's own
            // post.
            nm().cancelAll();
            post(url, "{\"id\":3,\"user_id\":\"me\",\"vref\":\"Ps 1:1\"}");
            poll(() -> last().equals("3"));
            assertEquals("3", last());
            post(url, "{\"id\":4,\"user_id\":\"u2\",\"vref\":\"Ps 2:1\"}");
            ok("discussWatch", "{\"url\":\"" + url + "\",\"key\":\"wrong\",\"uid\":\"me\"}");
            // check runs directly on the test thread. With the rejected key, "last" stays "3" and
            // post 4 raises nothing.
            CmfDiscussWatch.check(ctx);
            assertEquals("3", last());
            assertNull(shadowOf(nm()).getNotification(CmfDiscussWatch.NID));
        } finally { server.stop(0); }
    }
}
