/*
 * Keeps a verse in a silent ongoing notification that the lock screen shows in full, and redraws
 * it every hour. set stores the lock_on flag in the cmf_widget preferences, then either shows the
 * notification and starts the hourly alarm, or cancels both. Each alarm broadcast reaches
 * onReceive, which calls show again, and show does nothing while the flag is off.
 */
package zw.cmf.wordconnect;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * Verse on the lock screen: an ongoing, silent notification with public
 * lock-screen visibility, re-rolled every hour from the hourly verse pool the
 * desktop widget uses.
 */
public class CmfLockVerse extends BroadcastReceiver {
  static final String CH = "cmf_lockverse";
  static final int NID = 884001;

  static SharedPreferences sp(Context c) { return c.getSharedPreferences("cmf_widget", Context.MODE_PRIVATE); }
  static boolean isOn(Context c) { return sp(c).getBoolean("lock_on", false); }

  static void set(Context c, boolean on) {
    sp(c).edit().putBoolean("lock_on", on).apply();
    if (on) { show(c); schedule(c); }
    else cancel(c);
  }

  static void show(Context c) {
    try {
      // An alarm that fires after the flag was cleared shows nothing.
      if (!isOn(c)) return;
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH) == null) {
        NotificationChannel ch = new NotificationChannel(CH, "Verse on lock screen", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("A verse that stays on your lock screen and changes every hour");
        // These channel settings only take effect when the channel is first created; later runs
        // reuse the existing channel as it is.
        ch.setShowBadge(false); ch.setSound(null, null); ch.enableVibration(false);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
      // Always uses the hourly pick, whichever widget variants are placed.
      String[] v = CmfVerseWidget.pick(c, true);
      Intent open = new Intent(c, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtra("href", "#/votd");
      int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      PendingIntent pi = PendingIntent.getActivity(c, NID, open, fl);
      NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH);
      int ic = c.getResources().getIdentifier("ic_stat_cmf", "drawable", c.getPackageName());
      // The fixed id replaces the previous verse rather than adding one; ongoing keeps it from
      // being swiped away, and silent with only-alert-once keeps each hourly redraw quiet.
      nm.notify(NID, b.setSmallIcon(ic != 0 ? ic : android.R.drawable.ic_menu_agenda)
        .setContentTitle("✝ " + v[0]).setContentText(v[1])
        .setStyle(new NotificationCompat.BigTextStyle().bigText(v[1]))
        .setPriority(NotificationCompat.PRIORITY_LOW).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
        .setShowWhen(false).setContentIntent(pi).build());
    } catch (Exception ignored) {}
  }

  static PendingIntent tick(Context c) {
    Intent i = new Intent(c, CmfLockVerse.class);
    i.setAction("zw.cmf.wordconnect.LOCKVERSE");
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    // NID is reused as the request code; this is a broadcast and the tap intent is an activity, so
    // the two do not clash.
    return PendingIntent.getBroadcast(c, NID, i, fl);
  }
  static void schedule(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      Calendar cal = Calendar.getInstance();
      // Aims at five seconds past the next full hour: at 14:37:20 it adds an hour and sets minute
      // and second, giving 15:00:05.
      cal.add(Calendar.HOUR_OF_DAY, 1); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 5);
      // RTC does not wake the device, so a tick due while it sleeps arrives when it next wakes.
      am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, tick(c));
    } catch (Exception ignored) {}
  }
  static void cancel(Context c) {
    // Each cancel has its own try, so a failure cancelling the alarm still lets the notification
    // be removed.
    try { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(tick(c)); } catch (Exception ignored) {}
    try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NID); } catch (Exception ignored) {}
  }

  @Override public void onReceive(Context c, Intent i) { show(c); }
}
