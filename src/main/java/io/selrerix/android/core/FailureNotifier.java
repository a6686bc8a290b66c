/*
 * Base task for failure reports, run on an executor. Subclasses only choose the exception or the
 * kind of failure.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

/**
 * Tells a listener that its action failed.
 */
class FailureNotifier implements Runnable {
    private final IMqttActionListener listener;
    private final Throwable exception;

    FailureNotifier(SelreRixService service, IMqttActionListener listener, Throwable exception) {
        this.listener = listener;
        this.exception = exception;
    }

    @Override
    public void run() {
        // The token is always null, so a listener has only the exception to go on.
        listener.onFailure(null, exception);
    }
}
