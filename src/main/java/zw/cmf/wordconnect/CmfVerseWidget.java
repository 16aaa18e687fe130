/*
 * Shows a verse on a home-screen widget, read from JSON in the "cmf_widget" prefs: either one
 * daily entry or the latest due entry of a timed hourly list. pick chooses the reference and text,
 * falling back to a fixed prompt. paint fills the layout and sets a tap target that opens
 * MainActivity at "#/votd". onUpdate paints the instances the system names, and refreshAll
 * repaints every instance of all four widget classes from the current prefs.
 */
package zw.cmf.wordconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CMF WordConnect — daily/hourly verse home-screen widget. Content is read
 * from the "cmf_widget" SharedPreferences.
 */
public class CmfVerseWidget extends AppWidgetProvider {

  static final String PREFS = "cmf_widget";

  /** Whether this widget shows the hourly verse instead of the daily one. */
  protected boolean hourly() { return false; }

  /**
   * Returns {ref, text}. In hourly mode it keeps the last entry in array order whose "t" is not
   * after now: with t=100, 200, 300 and now=250 it picks the 200 entry. An entry without "t" reads
   * as 0 and always counts as due. Empty text, a parse error or no due entry all fall through to
   * the placeholder.
   */
  static String[] pick(Context ctx, boolean hourly) {
    try {
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (!hourly) {
        JSONObject d = new JSONObject(sp.getString("daily", "{}"));
        if (d.optString("text").length() > 0)
          return new String[]{ d.optString("ref"), d.optString("text") };
      } else {
        JSONArray h = new JSONArray(sp.getString("hourly", "[]"));
        long now = System.currentTimeMillis();
        JSONObject best = null;
        // last entry whose time has already come
        for (int i = 0; i < h.length(); i++) {
          JSONObject o = h.getJSONObject(i);
          if (o.optLong("t") <= now) best = o;
        }
        if (best != null && best.optString("text").length() > 0)
          return new String[]{ best.optString("ref"), best.optString("text") };
      }
    } catch (Exception ignore) {}
    return new String[]{ "CMF WordConnect", "Open the app once to load today’s verse." };
  }

  static void paint(Context ctx, AppWidgetManager mgr, int widgetId, boolean hourly) {
    String[] p = pick(ctx, hourly);
    // The layout and view ids are looked up by name at runtime, and getIdentifier yields 0 for a
    // missing name.
    RemoteViews v = new RemoteViews(ctx.getPackageName(),
      ctx.getResources().getIdentifier("cmf_widget", "layout", ctx.getPackageName()));
    int refId = ctx.getResources().getIdentifier("cmf_w_ref", "id", ctx.getPackageName());
    int textId = ctx.getResources().getIdentifier("cmf_w_text", "id", ctx.getPackageName());
    int rootId = ctx.getResources().getIdentifier("cmf_w_root", "id", ctx.getPackageName());
    int citeId = ctx.getResources().getIdentifier("cmf_w_cite", "id", ctx.getPackageName());
    v.setTextViewText(refId, p[0]);
    v.setTextViewText(citeId, hourly ? "HOURLY VERSE  ·  CMF WORDCONNECT"
                                     : "DAILY VERSE  ·  CMF WORDCONNECT");
    v.setTextViewText(textId, p[1]);

    Intent open = new Intent(ctx, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra("href", "#/votd");
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
    // Request codes 7101 and 7102 keep the daily and hourly PendingIntents apart. Instances of the
    // same kind share one PendingIntent.
    PendingIntent pi = PendingIntent.getActivity(ctx, hourly ? 7102 : 7101, open, flags);
    v.setOnClickPendingIntent(rootId, pi);
    mgr.updateAppWidget(widgetId, v);
  }

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Each id has its own try, so one failing paint does not stop the others.
    for (int id : ids) { try { paint(ctx, mgr, id, hourly()); } catch (Exception ignore) {} }
  }

  /** Repaint every widget instance from the stored prefs. */
  static void refreshAll(Context ctx) {
    try {
      AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      int[] d = mgr.getAppWidgetIds(new ComponentName(ctx, CmfVerseWidget.class));
      // One try wraps all four loops, so an exception stops every repaint after it.
      for (int id : d) paint(ctx, mgr, id, false);
      int[] h = mgr.getAppWidgetIds(new ComponentName(ctx, CmfHourlyWidget.class));
      for (int id : h) paint(ctx, mgr, id, true);
      // the "clear" variants read the same prefs — repaint them too
      int[] c = mgr.getAppWidgetIds(new ComponentName(ctx, CmfClearVerseWidget.class));
      for (int id : c) CmfClearVerseWidget.paint(ctx, mgr, id, false);
      int[] ch = mgr.getAppWidgetIds(new ComponentName(ctx, CmfClearHourlyWidget.class));
      for (int id : ch) CmfClearVerseWidget.paint(ctx, mgr, id, true);
    } catch (Exception ignore) {}
  }
}
