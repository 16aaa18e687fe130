/*
 * Tests reminders end to end through the CmfNative bridge. Each test sets reminders with
 * setReminder through PageTest's ok or call, then inspects the alarm that the shadow AlarmManager
 * holds, fires it, and checks both the notification and the list that AlarmReceiver.all keeps.
 * Weekday reminders re-arm after firing, while one-off alarms ring once and are dropped. Without
 * the exact-alarm grant a reminder is armed inexactly. After a cancel, a boot broadcast restores
 * what is left, along with the discussion watcher and the lock-verse notification.
 */
package zw.cmf.wordconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmReceiverTest extends PageTest {
    /** Fires the alarm as the system does: its broadcast reaches the manifest's AlarmReceiver. */
    void fire(ScheduledAlarm a) {
        // fireAlarm only queues the broadcast.
        alarms().fireAlarm(a);
        // Idling the main looper delivers it to AlarmReceiver, so the notification exists before
        // the caller's asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void weekdayReminderFiresItsNotificationAndRepeats() throws Exception {
        // The exact-alarm grant is a static flag on the shadow, so each test sets it for itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Calendar at = Calendar.getInstance();
        // The target is tomorrow at 07:30:00.000. "days" lists only tomorrow's weekday, so that
        // instant is the next match; for example, on a Monday days is [3], because Calendar counts
        // Sunday as 1.
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 7); at.set(Calendar.MINUTE, 30); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        assertTrue(ok("setReminder", "{\"reminder\":{\"id\":5,\"hour\":7,\"minute\":30,\"days\":[" + at.get(Calendar.DAY_OF_WEEK)
            + "],\"title\":\"Morning\",\"body\":\"Read John 1\",\"href\":\"#/read\"}}").getBoolean("exact"));
        ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), a.getTriggerAtMs());
        // WINDOW_EXACT shows the alarm was set as exact, not in a window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        assertEquals(1, AlarmReceiver.all(ctx).length());

        fire(a);
        Notification n = shadowOf(nm()).getNotification(5);
        assertEquals("Morning", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read John 1", n.extras.getString(Notification.EXTRA_TEXT));
        // An ordinary reminder must not be insistent; only "alarm" kinds repeat their sound.
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        // Tapping the notification opens MainActivity with the href extra, which MainActivity
        // hands to the page through pendingHref.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("#/read", tap.getStringExtra("href"));
        // After firing, the weekday reminder is re-armed for the following week and is still
        // stored.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1, AlarmReceiver.all(ctx).length());
    }

    @Test public void oneOffAlarmRingsThroughTheAlarmClockOnceAndIsRemoved() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // One hour from now, given as an absolute "at" time instead of hour and days.
        long at = System.currentTimeMillis() + 3_600_000;
        ok("setReminder", "{\"reminder\":{\"id\":6,\"at\":" + at + ",\"kind\":\"alarm\"}}");
        ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertEquals(at, a.getTriggerAtMs());
        // AlarmClockInfo is present only on alarms set through setAlarmClock.
        assertNotNull(a.getAlarmClockInfo());

        fire(a);
        Notification n = shadowOf(nm()).getNotification(6);
        // The "alarm" kind posts on the cmf_alarm channel, is insistent and falls back to the
        // title "Alarm".
        assertEquals("cmf_alarm", n.getChannelId());
        assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
        assertEquals("Alarm", n.extras.getString(Notification.EXTRA_TITLE));
        // A one-off alarm leaves no alarm and no stored entry behind once it has rung.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, AlarmReceiver.all(ctx).length());
    }

    @Test public void repeatingAlarmKeepsItsLinkOnceReArmed() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // All seven days are listed, so firing always re-arms for the next day.
        ok("setReminder", "{\"reminder\":{\"id\":10,\"hour\":6,\"minute\":0,\"days\":[1,2,3,4,5,6,7],\"kind\":\"alarm\",\"href\":\"#/pray\"}}");
        fire(alarms().peekNextScheduledAlarm());
        PendingIntent tap = shadowOf(nm()).getNotification(10).contentIntent;
        // the re-armed alarm clock's own intent must not overwrite the notification's extras
        assertNotSame(tap, alarms().peekNextScheduledAlarm().getAlarmClockInfo().getShowIntent());
        assertEquals("#/pray", shadowOf(tap).getSavedIntent().getStringExtra("href"));
    }

    @Test public void withoutTheExactGrantItIsArmedInexactly() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With exact scheduling refused, "exact" comes back false and the alarm gets a non-exact
        // window.
        assertFalse(ok("setReminder", "{\"reminder\":{\"id\":7,\"hour\":9,\"minute\":0,\"days\":[]}}").getBoolean("exact"));
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().peekNextScheduledAlarm().getWindowLengthMs());
    }

    @Test public void cancelDropsAReminderAndBootRestoresTheRest() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // call is used instead of ok because this must fail: with minute and days missing, success
        // is false.
        assertFalse(call("setReminder", "{\"reminder\":{\"id\":8,\"hour\":9}}").getBoolean("success"));
        ok("setReminder", "{\"reminder\":{\"id\":8,\"hour\":9,\"minute\":0,\"days\":[]}}");
        ok("setReminder", "{\"reminder\":{\"id\":9,\"hour\":10,\"minute\":0,\"days\":[]}}");
        ok("cancelReminder", "{\"id\":8}");
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Only reminder 9 remains in the stored list.
        assertEquals(9, AlarmReceiver.all(ctx).getJSONObject(0).getInt("id"));

        // The watcher and lock verse are set up so the boot restore can be checked to bring them
        // back as well.
        ok("discussWatch", "{\"url\":\"http://127.0.0.1:9\",\"key\":\"k\",\"uid\":\"me\"}");
        ok("lockVerse", "{\"on\":true}");

        // a reboot clears every alarm and notification
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        nm().cancelAll();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Three alarms come back from stored state alone, and the lock-verse notification is
        // reposted.
        assertEquals(3, alarms().getScheduledAlarms().size());
        assertNotNull(shadowOf(nm()).getNotification(CmfLockVerse.NID));
    }
}
