/*
 * Reacts to the result of an MQTT connect attempt. On success it clears the connect timeout and
 * the retry count, announces the connection by broadcast and to the connect listener, then sends
 * the actions queued while offline. On failure it also clears the timeout, then closes the
 * connection so that a reconnect can follow.
 */
package io.selrerix.android.core;

import io.selrerix.android.manager.SelreRixManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

final class ConnectCallback implements IMqttActionListener {
    private final SelreRixService service;

    ConnectCallback(SelreRixService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(IMqttToken token) {
        service.cancelConnectTimeout();
        SelreRixService.resetRetryCount(service, 0);
        SelreRixService.broadcastAction(service, SelreRixManager.MESSAGE_CONNECTED_ACTION);
        service.notifyConnected();
        SelreRixService.flushPendingActions(service);
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        service.cancelConnectTimeout();
        if (exception instanceof MqttException) {
            int code = ((MqttException) exception).getReasonCode();
            // Only the broker's authentication or authorization refusal drops the stored
            // credentials. Every other failure keeps them for the next attempt.
            if (code == MqttException.REASON_CODE_FAILED_AUTHENTICATION
                    || code == MqttException.REASON_CODE_NOT_AUTHORIZED) {
                SelreRixService.clearCredentials(service);
            }
        }
        SelreRixService.closeAndReconnect(service);
    }
}
