/*
 * Draws a verse into the clear widget layout and makes a tap open the app at the verse of the day.
 * The layout and view ids are looked up by name at run time, and the subclass switches between
 * daily and hourly picks only through hourly().
 */
package zw.cmf.wordconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Scripture Clear widget: verse reference and full verse text from the
 * verse widget pool; tapping opens the verse of the day in the app.
 */
public class CmfClearVerseWidget extends AppWidgetProvider {
  protected boolean hourly() { return false; }

  /**
   * getIdentifier returns 0 when no resource has that name and type.
   */
  static int rid(Context c, String name, String type) {
    return c.getResources().getIdentifier(name, type, c.getPackageName());
  }

  static void paint(Context c, AppWidgetManager m, int id, boolean hourly) {
    // Element 0 is shown as the reference and element 1 as the verse text.
    String[] v = CmfVerseWidget.pick(c, hourly);
    RemoteViews rv = new RemoteViews(c.getPackageName(), rid(c, "cmf_hv_verse", "layout"));
    rv.setTextViewText(rid(c, "cmf_hv_ref", "id"), v[0]);
    rv.setTextViewText(rid(c, "cmf_hv_text", "id"), v[1]);
    Intent i = new Intent(c, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("href", "#/votd");
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    rv.setOnClickPendingIntent(rid(c, "cmf_hv_root", "id"),
        PendingIntent.getActivity(c, hourly ? 7112 : 7111, i, fl));
    m.updateAppWidget(id, rv);
  }

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    // Each widget id is painted in its own try, so one failure does not stop the rest.
    for (int id : ids) { try { paint(c, m, id, hourly()); } catch (Exception ignored) {} }
  }
}
