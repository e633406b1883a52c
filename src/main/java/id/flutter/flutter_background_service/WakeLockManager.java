/*
 * Holds a partial wake lock exactly while both flags are true. Every setter recomputes the lock,
 * so setEnabled and setStayAwake may be called in either order.
 */
package id.flutter.flutter_background_service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running during playback: a partial wake lock, held only while the manager is
 * enabled and told to stay awake.
 */
public class WakeLockManager {
    private final PowerManager.WakeLock wakeLock;
    private boolean enabled;
    private boolean stayAwake;

    public WakeLockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "audio:WakeLockManager");
        // Not reference counted: any number of acquire calls needs only one release, so acquiring
        // on every update never stacks.
        wakeLock.setReferenceCounted(false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateWakeLock();
    }

    public void setStayAwake(boolean stayAwake) {
        this.stayAwake = stayAwake;
        updateWakeLock();
    }

    private void updateWakeLock() {
        if (enabled && stayAwake) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
