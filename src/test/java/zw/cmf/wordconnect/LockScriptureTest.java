/*
 * Tests the lock-screen scripture through the bridge, with WallpaperManager shadowed by Wallpapers
 * so painted bitmaps can be read back per flag. The main test turns the feature on, checks that
 * only the lock screen is painted and that two work items are pending, runs the worker to see it
 * repaint only after a settings change, and then turns it off. Other tests cover the rejection
 * messages, the draft photo move, how the pool index follows the hour or day, and how shorten cuts
 * text.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.util.SparseArray;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Config(shadows = LockScriptureTest.Wallpapers.class)
public class LockScriptureTest extends PageTest {
    /** The host's wallpaper service: Robolectric 4.18.1's own shadow names an SDK 36 class and cannot load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Holds the last bitmap set for each flag; clear removes it, so a null from wallpaper()
         * means nothing is painted there.
         */
        final SparseArray<Bitmap> set = new SparseArray<>();
        boolean supported = true;
        /**
         * Tests set supported to false to provoke the "nowall" rejection.
         */
        @Implementation protected boolean isWallpaperSupported() { return supported; }
        @Implementation protected boolean isSetWallpaperAllowed() { return true; }
        @Implementation protected int setBitmap(Bitmap b, Rect crop, boolean backup, int which) {
            // which may combine flags; for example, FLAG_SYSTEM|FLAG_LOCK stores b under both
            // keys.
            for (int f : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) if ((which & f) != 0) set.put(f, b);
            return 1;
        }
        @Implementation protected void clear(int which) {
            for (int f : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) if ((which & f) != 0) set.remove(f);
        }
    }

    /**
     * Three items, so pool indexes reduce to 0, 1 or 2.
     */
    static final String ITEMS = "\"items\":[{\"ref\":\"Ps 23:1\",\"text\":\"The Lord is my shepherd\"},"
        + "{\"ref\":\"Ps 46:1\",\"text\":\"God is our refuge\"},{\"ref\":\"Ps 121:1\",\"text\":\"I lift up my eyes\"}]";

    /**
     * Shadow.extract returns the Wallpapers instance Robolectric attached to the manager.
     */
    Wallpapers host() { return Shadow.extract(WallpaperManager.getInstance(ctx)); }
    Bitmap wallpaper(int which) { return host().set.get(which); }

    /** Lock-scripture work that is still to run: the periodic repaint and the next-boundary one. */
    int pendingWork() throws Exception {
        int n = 0;
        // Counts only work under LockScripture.WORK that is not yet finished.
        for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag(LockScripture.WORK).get()) if (!w.getState().isFinished()) n++;
        return n;
    }

    /** One run of LockScriptureWorker through WorkManager. */
    void runWorker() throws Exception {
        OneTimeWorkRequest r = OneTimeWorkRequest.from(LockScriptureWorker.class);
        WorkManager.getInstance(ctx).enqueue(r);
        // Waits up to 500 rounds of 10 ms, idling the main looper, for WorkManager to run the
        // request.
        for (int i = 0; i < 500 && !WorkManager.getInstance(ctx).getWorkInfoById(r.getId()).get().getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(r.getId()).get().getState());
    }

    @Test public void paintsTheLockScreenAndRepaintsOnChangeUntilOff() throws Exception {
        // The androidx startup provider initialises WorkManager, which schedule and pendingWork
        // need.
        Robolectric.setupContentProvider(InitializationProvider.class, "zw.cmf.wordconnect.androidx-startup");
        // k0 is the current hour key, so the hourly index is 0 and the ref is the first item, Ps
        // 23:1.
        String ref = ok("lockScripture", "{\"settings\":{\"dim\":0.3,\"c\":{\"style\":\"cmf\"}},\"pool\":{\"mode\":\"hourly\",\"k0\":"
            + LockScripture.localKey(System.currentTimeMillis(), LockScripture.HOUR_MS) + "," + ITEMS + "},\"on\":true}").getString("ref");
        assertEquals("Ps 23:1", ref);
        Bitmap painted = wallpaper(WallpaperManager.FLAG_LOCK);
        assertNotNull(painted);
        // Only the lock screen is painted; the home wallpaper is left alone.
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
        assertEquals(2, pendingWork());

        runWorker();
        // With nothing changed, the worker keeps the very same bitmap object, so no repaint
        // happened.
        assertSame(painted, wallpaper(WallpaperManager.FLAG_LOCK));
        // Only settings are sent, with no "on", so the feature stays on and the next run repaints
        // with dim 0.5.
        ok("lockScripture", "{\"settings\":{\"dim\":0.5}}");
        runWorker();
        assertNotSame(painted, wallpaper(WallpaperManager.FLAG_LOCK));

        ok("lockScripture", "{\"on\":false}");
        // Turning off cancels both work items and clears the lock wallpaper.
        assertEquals(0, pendingWork());
        assertNull(wallpaper(WallpaperManager.FLAG_LOCK));

        // In fixed mode the first item is shown whatever k0 is, and no work is scheduled.
        assertEquals("Ps 23:1", ok("lockScripture", "{\"pool\":{\"mode\":\"fixed\",\"k0\":7," + ITEMS + "},\"on\":true}").getString("ref"));
        assertEquals(0, pendingWork());
    }

    @Test public void missingVerseOrWallpaperIsRejectedAndThePhotoDraftIsMoved() throws Exception {
        host().supported = false;
        // The error message is the one the plugin rejected with.
        assertEquals("nowall", call("lockScripture", "{\"pool\":{" + ITEMS + "},\"on\":true}").getJSONObject("error").getString("message"));
        host().supported = true;
        assertEquals("noverse", call("lockScripture", "{\"pool\":{\"items\":[]},\"on\":true}").getJSONObject("error").getString("message"));
        File draft = new File(ctx.getFilesDir(), "lock_bg_draft.jpg");
        Files.write(draft.toPath(), new byte[]{1, 2, 3});
        // photo alone, without "on", still moves the draft over lock_bg.jpg.
        ok("lockScripture", "{\"photo\":true}");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(ctx.getFilesDir(), "lock_bg.jpg").toPath()));
    }

    @Test public void poolIndexFollowsTheHourOrDayAndFixedStaysAtItsStart() {
        long now = System.currentTimeMillis();
        String[] modes = {"hourly", "daily", "fixed"};
        // Worked example: hourly k0 is four hours back, so index 4 mod 3 = 1, Ps 46:1; daily k0 is
        // one day ahead, so index -1 wraps to 2, Ps 121:1; fixed stays at 0, Ps 23:1.
        long[] k0 = {LockScripture.localKey(now, LockScripture.HOUR_MS) - 4, LockScripture.localKey(now, 86_400_000L) + 1, 5};
        String[] want = {"Ps 46:1", "Ps 121:1", "Ps 23:1"};
        for (int i = 0; i < 3; i++) {
            LockScripture.save(ctx, null, "{\"mode\":\"" + modes[i] + "\",\"k0\":" + k0[i] + "," + ITEMS + "}");
            assertEquals(modes[i], want[i], LockScripture.current(ctx)[0]);
        }
    }

    @Test public void shortenCutsAtAClauseBreakElseAWordElseHard() {
        String clause = "For God so loved the world that he gave his one and only Son, that whoever believes in him shall not perish";
        // At 80 characters the text is cut at the comma after "Son"; at 30 there is no clause
        // break, so it is cut after the last whole word, "world".
        assertEquals("For God so loved the world that he gave his one and only Son…", LockScripture.shorten(clause, 80));
        assertEquals("For God so loved the world…", LockScripture.shorten(clause, 30));
        // With no space to cut at, the text is cut hard after 10 characters.
        assertEquals("abcdefghij…", LockScripture.shorten("abcdefghijklmnop", 10));
        // The text is trimmed first; "Jesus wept." then fits, so no ellipsis is added.
        assertEquals("Jesus wept.", LockScripture.shorten("  Jesus wept.  ", 110));
    }
}
