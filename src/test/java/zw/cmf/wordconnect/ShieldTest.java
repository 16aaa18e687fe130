/*
 * Tests the app shield through the bridge and its Android parts. Rules sent with the shield call
 * are evaluated by CmfBlockService.blockedBy for each package against the current time, breaks and
 * unlocks. The accessibility service credits foreground use and opens BlockActivity once a limit
 * is reached. A dawn window holds ordinary apps but not essential ones until prayer is marked. The
 * block screen's buttons take a break, go home, open prayer in MainActivity, or, after a 10-second
 * hold, turn dawn off for the day.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class ShieldTest extends PageTest {
    /** Local "HH:mm", this many hours from now. */
    static String at(int hours) {
        // The formatter wraps past midnight; for example, at 14:20, at(-1) gives "13:20" and
        // at(-2) gives "12:20".
        return new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + hours * 3_600_000L);
    }

    String held(String pkg) { return CmfBlockService.blockedBy(ctx, pkg, System.currentTimeMillis()); }

    /** Installs an activity of pkg that answers the intent. */
    void resolve(Intent i, String pkg) {
        // Registers an activity under pkg that the shadow PackageManager returns for exactly this
        // intent.
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    void rules(String rules) throws Exception { ok("shield", "{\"rules\":[" + rules + "]}"); }

    @Test public void eachRuleHoldsItsAppOnlyWhileItApplies() throws Exception {
        // With now at 14:00, "in" runs from 13:00 round midnight to 12:00, which covers now; "out"
        // runs from 15:00 to 13:00, which does not. "all" with on false never holds, and the prio
        // rule holds p and reports need 2.
        rules("{\"type\":\"prio\",\"pkgs\":[\"p\"],\"need\":2},{\"type\":\"sched\",\"pkgs\":[\"in\"],\"from\":\"" + at(-1) + "\",\"to\":\"" + at(-2)
            + "\"},{\"type\":\"sched\",\"pkgs\":[\"out\"],\"from\":\"" + at(1) + "\",\"to\":\"" + at(-1) + "\"},{\"type\":\"all\",\"pkgs\":[\"a\"],\"on\":false}");
        JSONObject why = new JSONObject(held("p"));
        assertEquals("prio", why.getString("type"));
        assertEquals(2, why.getInt("need"));
        assertEquals("sched", new JSONObject(held("in")).getString("type"));
        assertNull(held("out"));
        assertNull(held("a"));
        assertNull(held("other"));
        long brk = System.currentTimeMillis() + 300_000;
        // A break running five minutes ahead frees the sched app "in" but not the prio app "p".
        CmfBlockService.sp(ctx).edit().putLong("brk_p", brk).putLong("brk_in", brk).apply();
        assertNull(held("in"));
        assertNotNull(held("p"));
        // An unlock counts only when its day is today's key; an old day leaves p held.
        rules("{\"type\":\"prio\",\"pkgs\":[\"p\"],\"unlocked\":true,\"day\":\"2020-01-01\"}");
        assertNotNull(held("p"));
        rules("{\"type\":\"prio\",\"pkgs\":[\"p\"],\"unlocked\":true,\"day\":\"" + CmfBlockService.dayKey() + "\"}");
        assertNull(held("p"));
    }

    @Test public void theServiceCreditsUseAndStartsTheBlockScreenAtTheLimit() throws Exception {
        rules("{\"type\":\"limit\",\"pkgs\":[\"v\"],\"limit\":1,\"name\":\"Video\"}");
        // The stored use for today sits 50 ms below 60,000 ms. The 100 ms spent in v before
        // switching to "other" is credited, so the next visit to v opens the block screen.
        CmfBlockService.sp(ctx).edit().putLong("use_" + CmfBlockService.dayKey() + "_v", 59_950).apply();
        CmfBlockService s = Robolectric.setupService(CmfBlockService.class);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("v");
        s.onAccessibilityEvent(e);
        // The first event only starts timing v; nothing is blocked yet.
        assertNull(shadowOf(s).getNextStartedActivity());
        Thread.sleep(100);
        e.setPackageName("other");
        s.onAccessibilityEvent(e);
        e.setPackageName("v");
        s.onAccessibilityEvent(e);
        Intent block = shadowOf(s).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), block.getComponent().getClassName());
        assertEquals("v", block.getStringExtra("pkg"));
        assertEquals("Video", new JSONObject(block.getStringExtra("why")).getString("name"));
    }

    @Test public void dawnHoldsCommonAppsButNotEssentialOnesUntilPrayed() throws Exception {
        // A package that answers the home intent counts as essential for dawn, as the dialer does
        // here.
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        ok("shield", "{\"dawn\":{\"on\":true,\"from\":\"" + at(-1) + "\",\"to\":\"" + at(1) + "\"}}");
        long now = System.currentTimeMillis();
        assertEquals("dawn", new JSONObject(CmfBlockService.dawnHold(ctx, "com.game", now)).getString("type"));
        assertNull(CmfBlockService.dawnHold(ctx, "com.example.home", now));
        assertNull(CmfBlockService.dawnHold(ctx, "com.android.dialer", now));
        // After prayer is marked, dawn holds nothing for the rest of the day.
        ok("shield", "{\"prayed\":true}");
        assertNull(CmfBlockService.dawnHold(ctx, "com.game", now));
    }

    Activity block(String pkg, String type) {
        // Opens BlockActivity the way CmfBlockService does, with pkg and a why JSON that carries
        // the rule type.
        return Robolectric.buildActivity(BlockActivity.class, new Intent(ctx, BlockActivity.class).putExtra("pkg", pkg)
            .putExtra("why", "{\"type\":\"" + type + "\"}")).setup().get();
    }

    /**
     * Depth-first search for the first TextView whose text starts with text; returns null when
     * none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View button(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    @Test public void blockScreenButtonsOpenTheAppTakeABreakGoHomeOrSkipDawn() throws Exception {
        rules("{\"type\":\"all\",\"pkgs\":[\"g\"]},{\"type\":\"prio\",\"pkgs\":[\"p\"]}");
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("g"), "g");

        Activity a = block("g", "all");
        // The break frees g, relaunches its launcher activity and finishes the block screen.
        button(a, "Take a 5 minute break").performClick();
        assertNull(held("g"));
        assertEquals("g", shadowOf(a).getNextStartedActivity().getPackage());
        assertTrue(a.isFinishing());

        a = block("p", "prio");
        // prio and dawn blocks offer no break; Close opens the home screen.
        assertNull(button(a, "Take a 5 minute break"));
        button(a, "Close").performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        a = block("g", "dawn");
        assertNull(button(a, "Take a 5 minute break"));
        // Pray now opens MainActivity at "#/pray".
        button(a, "Pray now").performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("#/pray", open.getStringExtra("href"));

        a = block("g", "dawn");
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the button is held. After 9 s nothing is stored, and once
        // 10 s have passed dawn_off gets today's key and the screen finishes.
        button(a, "I need my phone").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("", CmfBlockService.sp(ctx).getString("dawn_off", ""));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(CmfBlockService.dayKey(), CmfBlockService.sp(ctx).getString("dawn_off", ""));
        assertTrue(a.isFinishing());
    }
}
