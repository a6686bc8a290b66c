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
            case 1000:
            case 1007:
                SelreRixService.ping(service, false);
                break;
            case 1001:
            case 1002:
            case 1003:
            case 1009:
                SelreRixService.handleTimeout(service, msg.what, msg);
                break;
            case 1004:
            case 1006:
                SelreRixService.requestDisconnect(service);
                break;
            case 1005:
                SelreRixService.resumeAndDisconnect(service);
                break;
            default:
                break;
        }
    }
}
