package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class PublishCallback extends ActionCallback {
    PublishCallback(SelreRixService service, ServiceAction action) {
        super(service, action, 1001);
    }

    @Override
    Runnable failureNotifier(IMqttActionListener listener, Throwable exception) {
        return new FailureNotifier(service, listener, exception);
    }
}
