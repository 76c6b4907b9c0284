/*
 * Hands each incoming push message to GcmIntentService while holding a partial wake lock, which
 * the service drops when it has finished. onReceive tags the forwarded intent with a fresh id and
 * maps that id to its lock in a static table. completeWakefulIntent reads the id back, then
 * releases the lock and removes it from the table. Both methods lock the same table, so a lookup
 * cannot run before the put.
 */
package jp.co.brasatra.libremotenotification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * GCMのメッセージを受け取り、ウェイクロックを保持したままGcmIntentServiceへ渡す。
 * GcmIntentServiceは処理の最後にcompleteWakefulIntentでウェイクロックを解放する。
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = "### GcmBroadcastReceiver";
    private static final String EXTRA_WAKE_LOCK_ID = "jp.co.brasatra.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> s_activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Starts at 1, so 0 (the getIntExtra default) marks an intent this receiver never tagged.
     */
    private static int s_nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive : " + intent);
        Intent service = new Intent(intent).setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        synchronized (s_activeWakeLocks) {
            int id = s_nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // A null result means no service was started, so no lock is taken and completing this
            // id returns false.
            if (context.startService(service) != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "castleanddragon:gcm");
                wakeLock.setReferenceCounted(false);
                // 60秒で自動的に解放される
                wakeLock.acquire(60 * 1000);
                s_activeWakeLocks.put(id, wakeLock);
            }
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (s_activeWakeLocks) {
            PowerManager.WakeLock wakeLock = s_activeWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            s_activeWakeLocks.remove(id);
            return true;
        }
    }
}
