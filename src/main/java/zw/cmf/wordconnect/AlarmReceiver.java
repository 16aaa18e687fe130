/*
 * Keeps reminder definitions as one JSON array string in private shared preferences and turns each
 * into a single AlarmManager broadcast back to this receiver. save and remove rewrite the whole
 * list. arm works out the next instant with next and schedules it under a PendingIntent keyed by
 * the reminder id, so disarm and later re-arming hit the same alarm. When the broadcast arrives,
 * onReceive finds the id, posts a notification, then re-arms a weekday-repeating reminder or
 * deletes a one-off. rearmAll replays every stored reminder, as the boot receiver does.
 */
package zw.cmf.wordconnect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled reminders and alarms. Definitions are stored in shared preferences as a JSON
 * array; a reminder either has a literal "at" timestamp or an hour/minute with a list of
 * weekdays to repeat on.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String PREF = "cmf_alarms";
    static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    /**
     * Unreadable or non-array stored text yields an empty array, and the next put then overwrites
     * the stored value with whatever list the caller builds.
     */
    static JSONArray all(Context c) {
        try { return new JSONArray(sp(c).getString("items", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * apply writes asynchronously, but the in-memory preferences are updated at once, so an
     * immediate all sees the new list.
     */
    static void put(Context c, JSONArray a) { sp(c).edit().putString("items", a.toString()).apply(); }

    /** Persist a reminder definition (idempotent on its internal numeric id). */
    static void save(Context c, JSONObject o) throws Exception {
        // Replaces by filtering out every entry with the same id and appending the new one, so an
        // updated reminder moves to the end of the list. Any stored entry without an int id makes
        // this throw, and nothing is written.
        JSONArray a = all(c), n = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") != o.getInt("id")) n.put(a.getJSONObject(i));
        n.put(o);
        put(c, n);
    }

    static void remove(Context c, int id) {
        try {
            JSONArray a = all(c), n = new JSONArray();
            // A parse failure is swallowed and leaves the stored list unchanged.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") != id) n.put(a.getJSONObject(i));
            put(c, n);
        } catch (Exception ignored) {}
    }

    /** Resolve the next trigger instant (ms) for a stored reminder, or -1. */
    static long next(JSONObject o) throws Exception {
        if (o.has("at")) {
            long at = o.getLong("at");
            return at > System.currentTimeMillis() ? at : -1;
        }
        // Repeating form: days holds Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday
        // is 7. An empty array means the next occurrence on any day.
        JSONArray days = o.getJSONArray("days");
        Calendar now = Calendar.getInstance();
        // Checks today plus the next seven days. The eighth slot covers a weekly reminder whose
        // time today has passed. Example: Monday 09:00, hour 8, days [2]: Monday 08:00 is past,
        // Tuesday to Sunday do not match, and d=7 gives next Monday 08:00.
        for (int d = 0; d <= 7; d++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, d);
            c.set(Calendar.HOUR_OF_DAY, o.getInt("hour"));
            c.set(Calendar.MINUTE, o.getInt("minute"));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The one-second margin skips an occurrence that is due almost now, so onReceive
            // re-arming right after firing picks the next one instead of the same minute.
            if (c.getTimeInMillis() > now.getTimeInMillis() + 1000) {
                if (days.length() == 0) return c.getTimeInMillis();
                for (int i = 0; i < days.length(); i++) {
                    if (days.getInt(i) == c.get(Calendar.DAY_OF_WEEK)) return c.getTimeInMillis();
                }
            }
        }
        return -1;
    }

    static PendingIntent pi(Context c, int id) {
        Intent i = new Intent(c, AlarmReceiver.class).putExtra("id", id);
        // The request code is the reminder id and the intent always targets this receiver, so
        // equal ids give the same PendingIntent. That is what lets disarm cancel it and a new arm
        // replace it. FLAG_UPDATE_CURRENT refreshes the extras.
        return PendingIntent.getBroadcast(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean canExact(Context c) {
        // Before API 31 exact alarms need no runtime grant, so exact scheduling is always
        // attempted there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    /** Arm a single reminder; returns false if only an inexact alarm could be set. */
    static boolean arm(Context c, JSONObject o) throws Exception {
        long t = next(o);
        // Returns true because no alarm is needed, not because one was set. An expired "at" or a
        // weekly list with no valid day lands here.
        if (t < 0) return true; // nothing to fire
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int id = o.getInt("id");
        if (canExact(c)) {
            try {
                if ("alarm".equals(o.optString("kind"))) {
                    // alarm-clock path: shown to the user as an upcoming alarm
                    Intent show = new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN);
                    PendingIntent sp = PendingIntent.getActivity(c, id, show, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The activity PendingIntent shares the id as request code with the broadcast
                    // one, but they are different kinds, so they do not replace each other. Its
                    // action keeps it apart from the notification's tap intent, whose href it
                    // would otherwise wipe on every re-arm.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, sp), pi(c, id));
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c, id));
                }
                return true;
            } catch (SecurityException ignored) {}
        }
        // The inexact fallback may be deferred by the system, and the false result tells the
        // caller the time is approximate.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi(c, id));
        return false;
    }

    static void disarm(Context c, int id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi(c, id));
    }

    /** (Re)arm every saved reminder. */
    static void rearmAll(Context c) {
        try {
            JSONArray a = all(c);
            for (int i = 0; i < a.length(); i++) arm(c, a.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context c, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        try {
            JSONArray a = all(c);
            JSONObject o = null;
            // If ids repeat, the last match wins. An unknown id (including -1 for a missing extra)
            // returns without notifying.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) o = a.getJSONObject(i);
            if (o == null) return;
            notifyUser(c, o);
            // Only entries with no "at" and a non-empty days list repeat. An hour/minute entry
            // with empty days fires once and is deleted like a timed one.
            if (!o.has("at") && o.getJSONArray("days").length() > 0) {
                arm(c, o); // repeating: roll the next occurrence forward
            } else {
                remove(c, id);
            }
        } catch (Exception ignored) {}
    }

    static void notifyUser(Context c, JSONObject o) throws Exception {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Either kind "alarm" or ring=true selects the loud alarm channel; everything else uses
        // the reminder channel.
        boolean alarm = "alarm".equals(o.optString("kind")) || o.optBoolean("ring", false);
        String ch = alarm ? "cmf_alarm" : "cmf_reminder";
        // A channel is created only when missing. An existing channel is reused as is, so editing
        // the sound, bypass or vibration settings here does not change it on devices that already
        // have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(ch) == null) {
            NotificationChannel nc = new NotificationChannel(ch, alarm ? "Alarms" : "Reading reminders",
                NotificationManager.IMPORTANCE_HIGH);
            if (alarm) {
                Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                nc.setSound(u, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                nc.setBypassDnd(true);
            }
            nc.enableVibration(true);
            nm.createNotificationChannel(nc);
        }

        Intent open = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("href", o.optString("href", ""));
        PendingIntent pi = PendingIntent.getActivity(c, o.getInt("id"), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // body takes priority, then label; an empty result falls back to fixed text per kind,
        // the same in the collapsed and the expanded notification.
        String label = o.optString("body", o.optString("label", ""));
        String text = !label.isEmpty() ? label : (alarm ? "Time to wake up and read" : "Time to read God's Word");
        String head  = o.optString("title", "");
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, ch)
            .setSmallIcon(c.getResources().getIdentifier("ic_stat_cmf", "drawable", c.getPackageName()) != 0
                ? c.getResources().getIdentifier("ic_stat_cmf", "drawable", c.getPackageName())
                : android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(!head.isEmpty() ? head : (alarm ? "Alarm" : "CMF WordConnect"))
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(alarm ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pi);
        Notification n = b.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is dismissed or cancelled,
        // which is why only alarms get it.
        if (alarm) n.flags |= Notification.FLAG_INSISTENT; // ring until dismissed
        // Using the reminder id as the notification id means a repeating reminder replaces its
        // previous notification rather than stacking.
        nm.notify(o.getInt("id"), n);
    }
}
