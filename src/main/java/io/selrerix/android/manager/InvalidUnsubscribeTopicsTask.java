/*
 * Fails its listener with an IllegalArgumentException, with the message reading "invalid topics".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidUnsubscribeTopicsTask extends InvalidArgumentTask {
    InvalidUnsubscribeTopicsTask(IMqttActionListener listener) {
        super(listener, "topics");
    }
}
