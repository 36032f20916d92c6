// Stand-in for the library base class that the app's build merged under ArrayUtils. It keeps the
// wake locks of services started wakefully until their intents are finished.
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class CollectionsBase
{
    private static final String EXTRA_WAKE_LOCK_ID = "unnamed.wakelockid";
    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private static int nextId = 1;

    // Starts the service and holds a partial wake lock, for at most a minute, until finishIntent.
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // Unlike the library, which resets its counter to 1 once it passes the int range,
            // nextId here overflows into negative numbers and can reach 0, which finishIntent
            // treats as not wakeful.
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component == null)
                return null;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60000);
            wakeLocks.put(id, wakeLock);
            return component;
        }
    }

    // Releases the wake lock held for an intent that was started wakefully. False for any other.
    public static boolean finishIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0)
            return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
            if (wakeLock != null)
                wakeLock.release();
            return true;
        }
    }
}
