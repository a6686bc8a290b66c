/*
 * Prepares a connection off the main thread. Stored credentials are tried first and registration
 * second; a connect starts only if one of them yields credentials, and otherwise a reconnect is
 * scheduled.
 */
package io.selrerix.android.core;

import io.selrerix.android.device.Logger;

/**
 * Gets the credentials, stored or from the registration, and starts connecting.
 */
final class ConnectThread extends Thread {
    private final SelreRixService service;

    ConnectThread(SelreRixService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            if (SelreRixService.loadCredentials(service.getApplicationContext())
                    || SelreRixService.importCredentials(service)) {
                SelreRixService.connect(service, this);
            } else {
                service.scheduleReconnect();
            }
        } catch (Exception e) {
            // An exception ends the thread here, and no reconnect is scheduled.
            Logger.error();
        }
    }
}
