/*
 * Robolectric tests of the home-screen verse widgets and the lock-screen verse notification, fed
 * by the setVerses and lockVerse calls made through ok from PageTest. Widgets are placed through
 * the shadow widget manager, their rendered views are read by view id, and their clicks are
 * checked for the intent that opens MainActivity. The lock-verse test follows the notification and
 * its repeating alarm from switching on, through one alarm firing, to switching off.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class VerseWidgetTest extends PageTest {
    /**
     * The last hourly entry is stamped an hour after now, so the tests expect Ps 46:1, the t=2000
     * entry, as the current hourly verse rather than the not-yet-due one.
     */
    static final String VERSES = "{\"daily\":{\"ref\":\"John 3:16\",\"text\":\"For God so loved the world\"},"
        + "\"hourly\":[{\"t\":1000,\"ref\":\"Ps 23:1\",\"text\":\"The Lord is my shepherd\"},"
        + "{\"t\":2000,\"ref\":\"Ps 46:1\",\"text\":\"God is our refuge\"},"
        + "{\"t\":" + (System.currentTimeMillis() + 3_600_000) + ",\"ref\":\"Later\",\"text\":\"Not yet\"}]}";
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    /** Places a widget the way the launcher does; the system's update reaches the provider's onUpdate. */
    View place(Class<? extends AppWidgetProvider> provider, String layout) {
        // The layout is looked up by its resource name; createWidget returns the new widget id,
        // and getViewFor gives the view built from what the provider set for that id.
        return widgets.getViewFor(widgets.createWidget(provider, ctx.getResources().getIdentifier(layout, "layout", ctx.getPackageName())));
    }

    String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void placedWidgetsShowTheStoredVersesAndOpenTheVerseOfTheDay() throws Exception {
        place(CmfVerseWidget.class, "cmf_widget");
        place(CmfHourlyWidget.class, "cmf_widget");
        place(CmfClearHourlyWidget.class, "cmf_hv_verse");
        ok("setVerses", VERSES);
        // These widgets are placed before setVerses, so the stored verses have to reach widgets
        // that already exist; the checks below assume ids were handed out in placement order, with
        // hourly at daily+1 and clear hourly at daily+2.
        int[] daily = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new android.content.ComponentName(ctx, CmfVerseWidget.class));
        View d = widgets.getViewFor(daily[0]);
        assertEquals("John 3:16", text(d, R.id.cmf_w_ref));
        assertEquals("For God so loved the world", text(d, R.id.cmf_w_text));
        assertEquals("DAILY VERSE  ·  CMF WORDCONNECT", text(d, R.id.cmf_w_cite));
        View h = widgets.getViewFor(daily[0] + 1);
        assertEquals("Ps 46:1", text(h, R.id.cmf_w_ref));
        assertEquals("God is our refuge", text(widgets.getViewFor(daily[0] + 2), R.id.cmf_hv_text));

        // Placed after setVerses, this widget has to show the stored verse when it is first drawn.
        View c = place(CmfClearVerseWidget.class, "cmf_hv_verse");
        assertEquals("John 3:16", text(c, R.id.cmf_hv_ref));
        c.findViewById(R.id.cmf_hv_root).performClick();
        Intent open = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("#/votd", open.getStringExtra("href"));
    }

    @Test public void emptyPrefsShowThePlaceholderAndTheCrossShowsItsBadge() {
        View v = place(CmfHourlyWidget.class, "cmf_widget");
        assertEquals("Open the app once to load today’s verse.", text(v, R.id.cmf_w_text));
        View x = place(CmfCrossWidget.class, "cmf_hv_cross");
        BitmapDrawable b = (BitmapDrawable) ((ImageView) x.findViewById(R.id.cmf_hv_cimg)).getDrawable();
        // With no verses stored, the cross widget still draws a 240-pixel-wide bitmap badge.
        assertEquals(240, b.getBitmap().getWidth());
        x.findViewById(R.id.cmf_hv_croot).performClick();
        assertEquals("#/votd", shadowOf(ctx).getNextStartedActivity().getStringExtra("href"));
    }

    @Test public void lockVerseShowsTheHourlyVerseAndTicksUntilOff() throws Exception {
        NotificationManager nm = nm();
        ShadowAlarmManager am = alarms();
        ok("setVerses", VERSES);
        ok("lockVerse", "{\"on\":true}");
        Notification n = shadowOf(nm).getNotification(CmfLockVerse.NID);
        assertEquals("✝ Ps 46:1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("God is our refuge", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertEquals(3_600_000, am.peekNextScheduledAlarm().getIntervalMs());

        // Clearing the notifications first shows that the alarm itself reposts the verse; idling
        // the main looper delivers what the fired alarm sends.
        nm.cancelAll();
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("✝ Ps 46:1", shadowOf(nm).getNotification(CmfLockVerse.NID).extras.getString(Notification.EXTRA_TITLE));

        // Switching off has to remove the notification and cancel the repeating alarm.
        ok("lockVerse", "{\"on\":false}");
        assertNull(shadowOf(nm).getNotification(CmfLockVerse.NID));
        assertNull(am.peekNextScheduledAlarm());
    }
}
