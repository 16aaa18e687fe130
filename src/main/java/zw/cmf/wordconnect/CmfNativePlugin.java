/*
 * The page's way into the native side: the Capacitor plugin "CmfNative". Each method hands on to
 * the class that does the work. pendingHref holds a deep link that MainActivity picked up from an
 * intent until the page takes it, and checkBundled runs before the bridge exists.
 */
package zw.cmf.wordconnect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * "CmfNative" is the pluginId that the page names in every bridge message, as PageTest.call sends
 * it, so renaming it breaks every call from the page.
 */
@CapacitorPlugin(name = "CmfNative")
public class CmfNativePlugin extends Plugin {

    /** The href of the last intent that carried one, until takeHref hands it to the page. */
    static String pendingHref = null;

    /**
     * On the first start after the app was installed or updated, clears the web-bundle path that
     * Capacitor persisted, so the bundled web app loads instead of an older downloaded one.
     */
    static void checkBundled(Activity a) {
        // Any failure here, whether the package lookup or the prefs, is swallowed. The persisted
        // path then stays as it was and start-up carries on.
        try {
            // lastUpdateTime changes on install and on each update, so it serves as the marker.
            // The -1 default means a store that has never been written cannot match, so the first
            // run always clears the path.
            long t = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).lastUpdateTime;
            SharedPreferences p = a.getSharedPreferences("cmf_native", Context.MODE_PRIVATE);
            if (p.getLong("lastUpdate", -1) == t) return;
            // MainActivityTest shows the rule: a call with an unchanged update time keeps a
            // freshly set serverBasePath, and after the time is moved on by 60,000 ms the next
            // call removes it.
            a.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().remove("serverBasePath").apply();
            p.edit().putLong("lastUpdate", t).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the single-key object that most methods resolve with.
     */
    private static JSObject one(String k, Object v) {
        JSObject o = new JSObject();
        o.put(k, v);
        return o;
    }

    @PluginMethod
    public void takeHref(PluginCall call) {
        // Read-then-clear makes the href one-shot: a second takeHref resolves "" until another
        // intent sets pendingHref again.
        String h = pendingHref;
        pendingHref = null;
        call.resolve(one("href", h == null ? "" : h));
    }

    @PluginMethod
    public void armPip(PluginCall call) {
        // Missing options default to off and 0 by 0. "supported" is looked up separately from
        // arming, so MainActivityTest sees supported false while pipOn is still set to true.
        MainActivity.armPip(getActivity(), call.getBoolean("on", false), call.getInt("w", 0), call.getInt("h", 0));
        call.resolve(one("supported", MainActivity.pipSupported(getActivity())));
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        // "ok" is whatever MainActivity.enterPip returns for the given size; missing w or h become
        // 0.
        call.resolve(one("ok", MainActivity.enterPip(getActivity(), call.getInt("w", 0), call.getInt("h", 0))));
    }

    @PluginMethod
    public void setReminder(PluginCall call) {
        try {
            JSONObject r = call.getObject("reminder");
            // The reminder is saved before it is armed. If arm throws, the saved copy stays and
            // the call is rejected with the exception's message.
            AlarmReceiver.save(getContext(), r);
            // "exact" reports what arm returned; AlarmReceiverTest expects false when the
            // exact-alarm grant is off.
            call.resolve(one("exact", AlarmReceiver.arm(getContext(), r)));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void cancelReminder(PluginCall call) {
        // An absent id becomes -1 and is passed unchanged to both calls.
        int id = call.getInt("id", -1);
        // The live alarm is cancelled and then its stored entry is dropped, so a later boot
        // restore in AlarmReceiverTest no longer brings it back.
        AlarmReceiver.disarm(getContext(), id);
        AlarmReceiver.remove(getContext(), id);
        call.resolve();
    }

    @PluginMethod
    public void setVerses(PluginCall call) {
        // Either key may be absent; only the ones given overwrite, so a call carrying just
        // "hourly" keeps the stored daily verse. Both are stored as JSON text in the widget's
        // prefs.
        JSObject daily = call.getObject("daily");
        JSArray hourly = call.getArray("hourly");
        SharedPreferences.Editor e = getContext().getSharedPreferences(CmfVerseWidget.PREFS, Context.MODE_PRIVATE).edit();
        if (daily != null) e.putString("daily", daily.toString());
        if (hourly != null) e.putString("hourly", hourly.toString());
        e.apply();
        // Widgets redraw after apply(), which updates the in-memory prefs at once even though the
        // disk write is asynchronous.
        CmfVerseWidget.refreshAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void lockVerse(PluginCall call) {
        CmfLockVerse.set(getContext(), call.getBoolean("on", false));
        call.resolve();
    }

    @PluginMethod
    public void lockScripture(PluginCall call) {
        Context c = getContext();
        // settings and pool may each be null, and the missing one is passed to save as null.
        JSObject settings = call.getObject("settings"), pool = call.getObject("pool");
        // A boxed Boolean with three states: true turns the lock scripture on, false turns it off,
        // and absent (null) only saves settings and pool.
        Boolean on = call.getBoolean("on");
        LockScripture.save(c, settings == null ? null : settings.toString(), pool == null ? null : pool.toString());
        // The draft background is moved into place before any repaint below, so the same call
        // already uses it; LockScriptureTest sees lock_bg_draft.jpg become lock_bg.jpg.
        if (call.getBoolean("photo", false)) LockScripture.moveDraft(c);
        try {
            if (Boolean.TRUE.equals(on)) {
                LockScripture.sp(c).edit().putBoolean("on", true).apply();
                // Failures from apply reach the catch below as rejections; LockScriptureTest
                // expects the messages "nowall" and "noverse".
                LockScripture.apply(c, true);
                LockScripture.schedule(c);
            } else if (on != null) {
                LockScripture.off(c);
            }
            // Resolves with the ref held in LockScripture's prefs, or "" if there is none, even
            // when on was absent.
            call.resolve(one("ref", LockScripture.sp(c).getString("ref", "")));
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    @PluginMethod
    public void discussWatch(PluginCall call) {
        // Any missing value is passed on as "".
        CmfDiscussWatch.setup(getContext(), call.getString("url", ""), call.getString("key", ""), call.getString("uid", ""));
        call.resolve();
    }

    @PluginMethod
    public void shield(PluginCall call) {
        // Rules and dawn settings go into CmfBlockService's own prefs, which blockedBy and
        // dawnHold read in ShieldTest.
        SharedPreferences.Editor e = CmfBlockService.sp(getContext()).edit();
        JSArray rules = call.getArray("rules");
        JSObject dawn = call.getObject("dawn");
        // Rules are stored as JSON array text; a call without rules leaves the old ones in place.
        if (rules != null) e.putString("rules", rules.toString());
        if (dawn != null) {
            // All three dawn keys are written whenever dawn is given. A missing "on" is stored as
            // off, and missing times become 04:00 to 08:00.
            e.putBoolean("dawn_on", dawn.getBoolean("on", false))
                .putString("dawn_from", dawn.getString("from", "04:00")).putString("dawn_to", dawn.getString("to", "08:00"));
        }
        // "prayed" stores today's day key as done; ShieldTest then sees dawnHold return null for
        // that day.
        if (call.getBoolean("prayed", false)) e.putString("dawn_done", CmfBlockService.dayKey());
        e.apply();
        call.resolve();
    }
}
