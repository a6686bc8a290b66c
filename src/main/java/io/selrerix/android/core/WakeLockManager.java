/*
 * A single process-wide slot for one wake lock, with synchronized accessors so threads see a
 * consistent value. It never acquires or releases the lock itself.
 */
package io.selrerix.android.core;

import android.os.PowerManager;

/**
 * Holds the wake lock taken while the service works.
 */
public final class WakeLockManager {
    private static final WakeLockManager instance = new WakeLockManager();
    private PowerManager.WakeLock wakeLock;

    public static WakeLockManager getInstance() {
        return instance;
    }

    public synchronized void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public synchronized PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }
}
