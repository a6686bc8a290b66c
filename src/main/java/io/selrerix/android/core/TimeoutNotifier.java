/*
 * Reports that an action got no answer in time as a failure. The exception is a fresh
 * TimeoutException with no message.
 */
package io.selrerix.android.core;

import java.util.concurrent.TimeoutException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

/**
 * Tells a listener that its action got no answer in time.
 */
final class TimeoutNotifier extends FailureNotifier {
    TimeoutNotifier(SelreRixService service, IMqttActionListener listener) {
        super(service, listener, new TimeoutException());
    }
}
