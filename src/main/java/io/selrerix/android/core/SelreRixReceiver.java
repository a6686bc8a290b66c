/*
 * Turns each alarm broadcast into a ping intent, so the keep-alive reaches the service even while
 * it is idle.
 */
package io.selrerix.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the keep-alive alarm: has the service ping unless the SDK is stopped.
 */
public class SelreRixReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Because ping goes through startService, this check keeps a stopped SDK from being woken
        // just to ping.
        if (!ListenerRegistry.isStopped(context)) {
            ListenerRegistry.ping(context);
        }
    }
}
