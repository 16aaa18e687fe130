/*
 * Watches which app's window comes to the front and blocks it when a rule or the morning dawn lock
 * holds it. Each window-state event first credits the time spent in the previous foreground app to
 * a per-day ledger. It then asks dawnHold and, if that does not hold the app, blockedBy, and opens
 * BlockActivity with the package and a JSON reason. The ledger, the rules, the break expiries and
 * the dawn settings all live in the one preferences file that sp opens. blockedBy and dawnHold are
 * static, so other code can run the same checks with any Context.
 */
package zw.cmf.wordconnect;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scripture Shield: an AccessibilityService that watches which app comes to the
 * front (window-state changes), keeps a per-day usage ledger, and shows the
 * block screen when an app held by a rule or by the dawn lock is opened.
 * Usage time and rule state are kept in local preferences only.
 */
public class CmfBlockService extends AccessibilityService {
  static final String PREFS = "cmf_block";

  /**
   * Package currently in front; empty until the first counted event arrives.
   */
  private String curPkg = "";
  /**
   * Wall-clock time when curPkg came to the front; the next event uses it to work out how long
   * that app was used.
   */
  private long curSince = 0;
  /**
   * Time of the last block-screen launch, used to drop repeat launches within 1.2 seconds.
   */
  private long lastShown = 0;

  static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREFS, MODE_PRIVATE); }
  /**
   * Returns the date as yyyy-MM-dd in the Africa/Harare zone, so ledger keys and the per-day rule
   * and dawn flags roll over at midnight there.
   */
  static String dayKey() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("Africa/Harare"));
    return f.format(new Date());
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent e) {
    try {
      if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
      CharSequence cs = e.getPackageName();
      if (cs == null) return;
      String pkg = cs.toString();
      // Events from this app (including its own block screen) and from system UI return here
      // without resetting curPkg, so time spent on them is added to the previous app at its next
      // event.
      if (pkg.equals(getPackageName()) || pkg.equals("com.android.systemui")) return;
      long now = System.currentTimeMillis();
      // Elapsed time is capped at 15 minutes per stretch: an app left in front for 40 minutes is
      // credited 900000 ms.
      if (!curPkg.isEmpty() && curSince > 0) addUse(curPkg, Math.min(now - curSince, 15 * 60000));
      curPkg = pkg; curSince = now;
      // The dawn hold is checked first, ahead of every rule.
      String why = dawnHold(this, pkg, now);
      if (why == null) why = blockedBy(pkg, now);
      // Debounce: if two held apps come up 800 ms apart, only the first opens the block screen.
      if (why != null && now - lastShown > 1200) {
        lastShown = now;
        Intent i = new Intent(this, BlockActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pkg", pkg); i.putExtra("why", why);
        startActivity(i);
      }
    } catch (Exception ignored) {}
  }
  @Override public void onInterrupt() {}

  /**
   * Adds ms to the counter keyed use_<day>_<pkg>; zero or negative spans are dropped.
   */
  private void addUse(String pkg, long ms) {
    if (ms <= 0) return;
    SharedPreferences p = sp(this);
    String k = "use_" + dayKey() + "_" + pkg;
    p.edit().putLong(k, p.getLong(k, 0) + ms).apply();
  }

  /** The rule that holds this app as json, or null. */
  static String blockedBy(Context c, String pkg, long now) {
    try {
      SharedPreferences p = sp(c);
      JSONArray rules = new JSONArray(p.getString("rules", "[]"));
      String day = dayKey();
      Calendar cal = Calendar.getInstance();
      // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so dow is 0 for Sunday through 6 for
      // Saturday, matching the values in a rule's days list.
      int dow = cal.get(Calendar.DAY_OF_WEEK) - 1, mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      // Rules are tried in stored order and the first one that blocks wins; a type other than
      // prio, sched, limit or all never blocks.
      for (int i = 0; i < rules.length(); i++) {
        JSONObject r = rules.getJSONObject(i);
        if (!r.optBoolean("on", true)) continue;
        JSONArray pk = r.optJSONArray("pkgs");
        boolean hit = false;
        // A rule with no pkgs array matches no package.
        for (int j = 0; pk != null && j < pk.length(); j++) if (pkg.equals(pk.getString(j))) hit = true;
        if (!hit) continue;
        String type = r.optString("type", "prio");
        // an active break lets you past every rule except prio
        if (p.getLong("brk_" + pkg, 0) > now && !type.equals("prio")) continue;
        boolean blocked = false;
        // A prio rule blocks until it is marked unlocked with today's day key; an unlock from
        // yesterday no longer counts.
        if (type.equals("prio")) blocked = !r.optBoolean("unlocked", false) || !day.equals(r.optString("day", ""));
        else if (type.equals("sched")) {
          JSONArray ds = r.optJSONArray("days");
          boolean dayOk = ds == null || ds.length() == 0; // no days listed: every day
          for (int j = 0; ds != null && j < ds.length(); j++) if (ds.getInt(j) == dow) dayOk = true;
          int f = toMin(r.optString("from", "00:00")), t = toMin(r.optString("to", "23:59"));
          // The "to" minute is exclusive and windows may wrap past midnight: from 22:00 to 06:00
          // gives f=1320, t=360, so 23:30 (1410) and 05:00 (300) are inside and 12:00 (720) is
          // not. Equal from and to match no minute.
          boolean inWin = (f <= t) ? (mins >= f && mins < t) : (mins >= f || mins < t);
          blocked = dayOk && inWin;
        } else if (type.equals("limit")) {
          // The limit is in minutes, default 60; a limit of 30 blocks once today's ledger reaches
          // 1800000 ms. The ledger only grows when the next app comes to the front, so time in the
          // current session is not yet counted.
          long lim = r.optLong("limit", 60) * 60000L;
          blocked = p.getLong("use_" + day + "_" + pkg, 0) >= lim;
        } else if (type.equals("all")) blocked = true;
        if (blocked) {
          JSONObject o = new JSONObject();
          o.put("name", r.optString("name", "Word before world"));
          // need defaults to 1 and is passed to the block screen unchanged.
          o.put("type", type); o.put("need", r.optInt("need", 1));
          return o.toString();
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Shared cache of packages the dawn hold skips, and the time it was built.
   */
  private static Set<String> keep = null;
  private static long keepAt = 0;

  /** Packages the dawn hold never covers: keyboard, dialer, contacts,
   *  clock/alarm, home launcher, system UI. Cached for ten minutes. */
  private static Set<String> keepList(Context c) {
    long now = System.currentTimeMillis();
    // Reuses the cache for up to ten minutes, so a newly set launcher or keyboard is picked up on
    // the next rebuild.
    if (keep != null && now - keepAt < 10 * 60000) return keep;
    Set<String> s = new HashSet<>();
    for (String k : new String[]{"com.android.systemui", "com.android.phone", "com.android.incallui",
        "com.android.server.telecom", "com.android.dialer", "com.google.android.dialer",
        "com.samsung.android.dialer", "com.samsung.android.incallui", "com.samsung.android.app.telephonyui",
        "com.android.contacts", "com.google.android.contacts", "com.samsung.android.app.contacts",
        "com.android.emergency", "com.google.android.apps.safetyhub",
        "com.google.android.deskclock", "com.android.deskclock", "com.sec.android.app.clockpackage",
        "com.miui.clock", "com.google.android.permissioncontroller", "com.android.permissioncontroller",
        "com.android.packageinstaller", "android"}) s.add(k);
    try {
      PackageManager pm = c.getPackageManager();
      TelecomManager tm = (TelecomManager) c.getSystemService(TELECOM_SERVICE);
      if (tm != null) {
        String d = tm.getDefaultDialerPackage();
        if (d != null) s.add(d);
      }
      // whatever is registered on this device as home launcher, alarm clock or dialer
      Intent h = new Intent(Intent.ACTION_MAIN); h.addCategory(Intent.CATEGORY_HOME);
      // Adds every activity that answers the home intent, so all installed launchers are kept, not
      // only the default one.
      for (ResolveInfo ri : pm.queryIntentActivities(h, 0)) s.add(ri.activityInfo.packageName);
      for (ResolveInfo ri : pm.queryIntentActivities(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS), 0))
        s.add(ri.activityInfo.packageName);
      for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0))
        s.add(ri.activityInfo.packageName);
      String im = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
      // The default input method is stored as package/class; the part before the slash is the
      // keyboard's package.
      if (im != null && im.contains("/")) s.add(im.substring(0, im.indexOf('/')));
    } catch (Exception ignored) {}
    // Whatever was collected before any exception is still cached.
    keep = s; keepAt = now;
    return s;
  }

  /** The dawn lock over any app that isn't self or essential — returns its json if held. */
  static String dawnHold(Context c, String pkg, long now) {
    try {
      SharedPreferences p = sp(c);
      if (!p.getBoolean("dawn_on", false)) return null;
      String day = dayKey();
      // Setting dawn_done or dawn_off to today's day key lifts the lock for the rest of that day.
      if (day.equals(p.getString("dawn_done", "")) || day.equals(p.getString("dawn_off", ""))) return null;
      Calendar cal = Calendar.getInstance();
      int mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      // Defaults give a 04:00 to 08:00 window, tested with the same wrap-around rule as schedule
      // rules.
      int f = toMin(p.getString("dawn_from", "04:00")), t = toMin(p.getString("dawn_to", "08:00"));
      boolean inWin = (f <= t) ? (mins >= f && mins < t) : (mins >= f || mins < t);
      if (!inWin) return null;
      if (pkg.equals(c.getPackageName()) || keepList(c).contains(pkg)) return null;
      JSONObject o = new JSONObject();
      // need is 0 here, unlike the default of 1 for rules.
      o.put("name", "Pray first"); o.put("type", "dawn"); o.put("need", 0);
      return o.toString();
    } catch (Exception e) { return null; }
  }

  /**
   * Instance shortcut that uses the service itself as the Context.
   */
  private String blockedBy(String pkg, long now) { return blockedBy(this, pkg, now); }

  /**
   * Turns "HH:mm" into minutes since midnight: "06:30" gives 390. Text without a colon or with
   * non-numbers gives 0, which is midnight.
   */
  private static int toMin(String s) {
    try { String[] q = s.split(":"); return Integer.parseInt(q[0]) * 60 + Integer.parseInt(q[1]); }
    catch (Exception e) { return 0; }
  }
}
