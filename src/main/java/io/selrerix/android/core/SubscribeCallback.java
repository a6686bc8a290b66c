/*
 * Completion listener for subscribe actions, tied to the subscribe timeout message. Failures are
 * reported through SubscribeFailureNotifier.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class SubscribeCallback extends ActionCallback {
    SubscribeCallback(SelreRixService service, ServiceAction action) {
        super(service, action, SelreRixService.SUB_TIMEOUT_MSG);
    }

    @Override
    Runnable failureNotifier(IMqttActionListener listener, Throwable exception) {
        return new SubscribeFailureNotifier(service, listener, exception);
    }
}
