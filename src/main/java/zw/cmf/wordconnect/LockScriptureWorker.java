/*
 * Runs one scheduled repaint: skips when switched off, calls apply without force so unchanged
 * content is not repainted, then books the next boundary wake.
 */
package zw.cmf.wordconnect;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** The scheduled repaint of the lock-screen verse. */
public class LockScriptureWorker extends Worker {
    public LockScriptureWorker(Context c, WorkerParameters p) { super(c, p); }

    @Override
    public ListenableWorker.Result doWork() {
        Context c = getApplicationContext();
        if (!LockScripture.isOn(c)) return ListenableWorker.Result.success();   // switched off meanwhile
        try {
            LockScripture.apply(c, false);
        } catch (IllegalStateException quiet) {
            // unsupported or no verse: nothing to retry, just reschedule below
        } catch (Throwable t) {
            // The next boundary is booked even on failure, so the chain keeps going while
            // WorkManager retries.
            LockScripture.next(c);
            // bounded retry for other failures
            return getRunAttemptCount() < 3 ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
        }
        LockScripture.next(c);
        return ListenableWorker.Result.success();
    }
}
