/*
 * Holds a high-performance Wi-Fi lock exactly while both flags are true. Each setter recomputes
 * the lock, so the order of setEnabled and setStayAwake does not matter.
 */
package id.flutter.flutter_background_service;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps Wi-Fi up while audio streams: a Wi-Fi lock, held only while the manager is enabled and
 * told to stay awake.
 */
public class WifiLockManager {
    private final WifiManager.WifiLock wifiLock;
    private boolean enabled;
    private boolean stayAwake;

    public WifiLockManager(Context context) {
        // The service is taken from the application context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "audio:WifiLockManager");
        // Not reference counted: repeated acquire calls need a single release.
        wifiLock.setReferenceCounted(false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateWifiLock();
    }

    public void setStayAwake(boolean stayAwake) {
        this.stayAwake = stayAwake;
        updateWifiLock();
    }

    private void updateWifiLock() {
        if (enabled && stayAwake) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
