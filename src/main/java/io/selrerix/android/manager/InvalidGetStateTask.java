/*
 * Fails its listener with an IllegalArgumentException whose message reads "invalid ids".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidGetStateTask extends InvalidArgumentTask {
    InvalidGetStateTask(IMqttActionListener listener) {
        super(listener, "ids");
    }
}
