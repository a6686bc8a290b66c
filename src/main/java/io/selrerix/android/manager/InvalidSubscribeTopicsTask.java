/*
 * Fails its listener with an IllegalArgumentException whose message reads "invalid topics".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidSubscribeTopicsTask extends InvalidArgumentTask {
    InvalidSubscribeTopicsTask(IMqttActionListener listener) {
        super(listener, "topics");
    }
}
