/*
 * Fails its listener with an IllegalArgumentException, with the message reading "invalid alias".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidUnsubscribePresenceTask extends InvalidArgumentTask {
    InvalidUnsubscribePresenceTask(IMqttActionListener listener) {
        super(listener, "alias");
    }
}
