/*
 * Renders the cross art onto a translucent rounded badge bitmap and sets it into the widget
 * layout, with a tap opening the app at the verse of the day. glowCross builds the bitmap, and
 * paint pushes it to each widget id through RemoteViews.
 */
package zw.cmf.wordconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Scripture Glow widget: the cross art drawn as a badge; tapping opens the
 * verse of the day in the app.
 */
public class CmfCrossWidget extends AppWidgetProvider {

  /** Cross art centred on a dark translucent rounded-square badge.
   *  Returns null if the art is absent. */
  static Bitmap glowCross(Context c, int size) {
    int id = CmfClearVerseWidget.rid(c, "cmf_haven_cross", "drawable");
    if (id == 0) return null;
    BitmapFactory.Options o = new BitmapFactory.Options();
    // Turning off density scaling decodes the art at its stored pixel size, so the scaling below
    // works from the true dimensions.
    o.inScaled = false;
    Bitmap src = BitmapFactory.decodeResource(c.getResources(), id, o);
    if (src == null) return null;
    // Scale the art to 56% of the badge height, keeping its aspect ratio.
    final float TARGET = 0.56f;
    // For size 240 the art is 134.4 px tall; art that is 100 by 200 px then becomes 67.2 px wide,
    // rounded to 67 by 134.
    float ch = size * TARGET, cw = ch * src.getWidth() / src.getHeight();
    // Math.max keeps both sides at least 1 px, because createScaledBitmap does not take zero
    // sizes.
    Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(cw)), Math.max(1, Math.round(ch)), true);
    Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(out);
    // Centres the art: (240 - 67) / 2 gives dx = 86.5.
    float dx = (size - scaled.getWidth()) / 2f, dy = (size - scaled.getHeight()) / 2f;
    Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The high byte is the alpha, so the badge is partly see-through.
    bg.setColor(0xBE101012);
    // The corner radius is 22% of the side, 52.8 px for a 240 px badge.
    cv.drawRoundRect(new RectF(0, 0, size, size), size * 0.22f, size * 0.22f, bg);
    cv.drawBitmap(scaled, dx, dy, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    // createScaledBitmap can hand back the source itself when the size is unchanged, so it is only
    // recycled when it is a separate bitmap.
    if (scaled != src) scaled.recycle();
    src.recycle();
    return out;
  }

  static void paint(Context c, AppWidgetManager m, int id) {
    RemoteViews rv = new RemoteViews(c.getPackageName(), CmfClearVerseWidget.rid(c, "cmf_hv_cross", "layout"));
    Bitmap b = glowCross(c, 240);
    // With no art the layout keeps whatever its image view already shows.
    if (b != null) rv.setImageViewBitmap(CmfClearVerseWidget.rid(c, "cmf_hv_cimg", "id"), b);
    Intent i = new Intent(c, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra("href", "#/votd");
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    rv.setOnClickPendingIntent(CmfClearVerseWidget.rid(c, "cmf_hv_croot", "id"),
        PendingIntent.getActivity(c, 7113, i, fl));
    m.updateAppWidget(id, rv);
  }

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    for (int id : ids) { try { paint(c, m, id); } catch (Exception ignored) {} }
  }
}
