/*
 * Completion listener for publish actions. It finishes the action under the publish timeout
 * message and reports failures with a plain FailureNotifier.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class PublishCallback extends ActionCallback {
    PublishCallback(SelreRixService service, ServiceAction action) {
        super(service, action, SelreRixService.PUB_TIMEOUT_MSG);
    }

    @Override
    Runnable failureNotifier(IMqttActionListener listener, Throwable exception) {
        return new FailureNotifier(service, listener, exception);
    }
}
