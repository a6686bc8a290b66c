/*
 * Tells the connect listener, as a task, that the service connected. onSuccess gets a null token,
 * so the listener must not read it.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class ConnectedNotifier implements Runnable {
    private final IMqttActionListener listener;

    ConnectedNotifier(SelreRixService service, IMqttActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onSuccess(null);
    }
}
