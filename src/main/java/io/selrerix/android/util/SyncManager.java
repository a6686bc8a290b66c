/*
 * Runs DeviceInfo.readCredentials on a new thread for each call. The caller returns at once and
 * learns nothing about the outcome.
 */
package io.selrerix.android.util;

import android.content.Context;

import io.selrerix.android.device.DeviceInfo;

public final class SyncManager {
    private SyncManager() {}

    /**
     * The hourly device sync: registers the device again, off the main thread.
     */
    public static void sync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.readCredentials(context);
            }
        }).start();
    }
}
