/*
 * After boot, re-arms all saved reminders, reschedules CmfDiscussWatch and, when CmfLockVerse is
 * on, shows and reschedules it; failures are swallowed so later steps still run.
 */
package zw.cmf.wordconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A reboot clears alarms — re-arm every saved reminder, and restore the lock-screen verse. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        AlarmReceiver.rearmAll(c);
        try { CmfDiscussWatch.schedule(c); } catch (Exception ignored) {}
        try { if (CmfLockVerse.isOn(c)) { CmfLockVerse.show(c); CmfLockVerse.schedule(c); } } catch (Exception ignored) {}
    }
}
