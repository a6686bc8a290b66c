/*
 * Delivers a server answer to an alias request as a task that an executor can run. The token is
 * passed on unchanged, and the listener reads the answer from it.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Hands the server's answer to an alias request to its listener.
 */
final class AliasResultTask implements Runnable {
    private final IMqttActionListener listener;
    private final IMqttToken token;

    AliasResultTask(SelreRixCallback callback, IMqttActionListener listener, IMqttToken token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void run() {
        listener.onSuccess(token);
    }
}
