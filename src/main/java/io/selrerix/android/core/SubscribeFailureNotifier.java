/*
 * A FailureNotifier with no behavior of its own. Only its type marks the failure as a subscribe
 * failure.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class SubscribeFailureNotifier extends FailureNotifier {
    SubscribeFailureNotifier(SelreRixService service, IMqttActionListener listener, Throwable exception) {
        super(service, listener, exception);
    }
}
