/*
 * Handles the outcome of a keep-alive ping. On success it cancels the ping timeout, records the
 * time and arms the next alarm, so pings keep chaining. On failure it cancels the timeout and asks
 * the service to disconnect.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class PingCallback implements IMqttActionListener {
    private final SelreRixService service;

    PingCallback(SelreRixService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        service.cancelPingTimeout();
        SelreRixService.lastPingTime = System.currentTimeMillis();
        service.scheduleAlarm();
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        service.cancelPingTimeout();
        SelreRixService.requestDisconnect(service);
    }
}
