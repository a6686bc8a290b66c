/*
 * A FailureNotifier with no behavior of its own. Only its type marks the failure as an unsubscribe
 * failure.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class UnsubscribeFailureNotifier extends FailureNotifier {
    UnsubscribeFailureNotifier(SelreRixService service, IMqttActionListener listener, Throwable exception) {
        super(service, listener, exception);
    }
}
