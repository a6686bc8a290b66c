/*
 * Base of the tasks that fail a listener over a bad argument. Subclasses only name the argument,
 * which becomes the message: "topic" gives "invalid topic". The token passed to onFailure is
 * always null.
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

/**
 * Tells a listener that its call was refused for an invalid argument.
 */
abstract class InvalidArgumentTask implements Runnable {
    private final IMqttActionListener listener;
    private final String argument;

    InvalidArgumentTask(IMqttActionListener listener, String argument) {
        this.listener = listener;
        this.argument = argument;
    }

    @Override
    public void run() {
        listener.onFailure(null, new IllegalArgumentException("invalid " + argument));
    }
}
