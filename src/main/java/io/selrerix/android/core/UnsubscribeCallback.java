/*
 * Completion listener for unsubscribe actions, tied to the unsubscribe timeout message. Failures
 * are reported through UnsubscribeFailureNotifier.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class UnsubscribeCallback extends ActionCallback {
    UnsubscribeCallback(SelreRixService service, ServiceAction action) {
        super(service, action, SelreRixService.UNSUB_TIMEOUT_MSG);
    }

    @Override
    Runnable failureNotifier(IMqttActionListener listener, Throwable exception) {
        return new UnsubscribeFailureNotifier(service, listener, exception);
    }
}
