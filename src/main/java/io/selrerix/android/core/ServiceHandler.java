/*
 * Handles the service's delayed messages on the main looper, so reconnects and timeouts run on the
 * main thread whichever thread posted them. Both reconnect messages go through the service's ping
 * with false. The four action timeouts are handed to the service together with the message. A
 * missed beat or ping, or a connect timeout, tears the connection down.
 */
package io.selrerix.android.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the service's reconnects and timeouts on the main thread.
 */
final class ServiceHandler extends Handler {
    private final SelreRixService service;

    ServiceHandler(SelreRixService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SelreRixService.RECONNECT_MSG:
            case SelreRixService.DELAYED_RECONNECT_MSG:
                SelreRixService.ping(service, false);
                break;
            case SelreRixService.PUB_TIMEOUT_MSG:
            case SelreRixService.SUB_TIMEOUT_MSG:
            case SelreRixService.UNSUB_TIMEOUT_MSG:
            case SelreRixService.ALIAS_TIMEOUT_MSG:
                SelreRixService.handleTimeout(service, msg.what, msg);
                break;
            case SelreRixService.PUB_BEAT_TIMEOUT_MSG:
            case SelreRixService.PING_TIMEOUT_MSG:
                SelreRixService.requestDisconnect(service);
                break;
            case SelreRixService.CONNECT_TIMEOUT_MSG:
                SelreRixService.resumeAndDisconnect(service);
                break;
            // Message codes not listed here are ignored.
            default:
                break;
        }
    }
}
