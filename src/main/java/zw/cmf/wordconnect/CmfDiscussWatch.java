/*
 * Polls a backend about every 15 minutes for the newest discussion post and notifies when one
 * appears that did not come from this user. setup stores the server url, key and user id and then
 * schedules a repeating alarm. Each alarm broadcast reaches onReceive, which runs check on a
 * background thread. check keeps the id of the last post it saw in preferences so that each new
 * post notifies at most once.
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bible Discuss watcher: about every 15 minutes asks the backend for the latest
 * discussion post and shows a notification if it is new and was not posted by
 * this user. Tapping the notification opens the reader with discussions shown.
 */
public class CmfDiscussWatch extends BroadcastReceiver {
  static final String CH = "cmf_discuss", PREFS = "cmf_discuss";
  /**
   * Used both as the alarm request code and as the notification id.
   */
  static final int NID = 885001;

  static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

  static void setup(Context c, String url, String key, String uid) {
    sp(c).edit().putString("url", url).putString("key", key).putString("uid", uid).apply();
    schedule(c);
  }
  static PendingIntent tick(Context c) {
    Intent i = new Intent(c, CmfDiscussWatch.class);
    i.setAction("zw.cmf.wordconnect.DISCUSS");
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    return PendingIntent.getBroadcast(c, NID, i, fl);
  }
  static void schedule(Context c) {
    try {
      // With no url stored, no alarm is set.
      if (sp(c).getString("url", "").isEmpty()) return;
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      // First run one minute from now, then about every 15 minutes; the system may shift inexact
      // alarms, and RTC_WAKEUP can wake the device. Setting it again with the same PendingIntent
      // replaces the earlier alarm.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick(c));
    } catch (Exception ignored) {}
  }

  @Override public void onReceive(Context c, Intent i) {
    // goAsync keeps the broadcast alive after onReceive returns, so the network call can run off
    // the main thread; finish is called in finally so it is always released.
    PendingResult pr = goAsync();
    new Thread(() -> {
      try { check(c.getApplicationContext()); } catch (Exception ignored) {} finally { pr.finish(); }
    }).start();
  }

  static void check(Context c) throws Exception {
    SharedPreferences p = sp(c);
    String url = p.getString("url", ""), key = p.getString("key", ""), uid = p.getString("uid", "");
    // Both url and key must be set, or nothing is fetched.
    if (url.isEmpty() || key.isEmpty()) return;
    // Trailing slashes are stripped, so a url ending in "/" or "//" still joins the path with a
    // single slash.
    HttpURLConnection conn = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/rest/v1/rpc/bd_latest").openConnection();
    conn.setRequestMethod("POST"); conn.setConnectTimeout(15000); conn.setReadTimeout(15000); conn.setDoOutput(true);
    // The same key is sent both as the apikey header and as a bearer token.
    conn.setRequestProperty("apikey", key); conn.setRequestProperty("Authorization", "Bearer " + key);
    conn.setRequestProperty("Content-Type", "application/json");
    // The call takes no arguments, so the body is an empty JSON object.
    try (OutputStream os = conn.getOutputStream()) { os.write("{}".getBytes("UTF-8")); }
    // Any status other than 200 returns without touching the stored last id.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); return; }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (InputStream is = conn.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); }
    conn.disconnect();
    JSONArray arr = new JSONArray(bo.toString("UTF-8"));
    // An empty array leaves the stored last id unchanged.
    if (arr.length() == 0) return;
    JSONObject row = arr.getJSONObject(0);
    String id = row.optString("id", ""), who = row.optString("user_id", ""), ref = row.optString("vref", "");
    String last = p.getString("last", "");
    // last is overwritten before the checks, so a post is compared only once; this user's own
    // posts also become the new last.
    p.edit().putString("last", id).apply();
    if (last.isEmpty() || id.equals(last) || who.equals(uid)) return; // first run seeds, own posts never ping

    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created only once, on API 26 and above, where notifications need one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "Bible Discuss", NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("When someone in CMF shares a revelation on a verse");
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(c, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    open.putExtra("href", "#/read?ds=1");
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH);
    int ic = c.getResources().getIdentifier("ic_stat_cmf", "drawable", c.getPackageName());
    // The fixed id makes a newer alert replace the older one instead of stacking; the stock agenda
    // icon is used when ic_stat_cmf is missing.
    nm.notify(NID, b.setSmallIcon(ic != 0 ? ic : android.R.drawable.ic_menu_agenda)
      .setContentTitle("✝ New revelation shared" + (ref.isEmpty() ? "" : " on " + ref))
      .setContentText("Someone in CMF shared what God showed them. Tap to read and reply.")
      .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setContentIntent(PendingIntent.getActivity(c, NID, open, fl)).build());
  }
}
