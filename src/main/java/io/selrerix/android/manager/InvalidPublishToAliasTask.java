/*
 * Fails its listener with an IllegalArgumentException whose message reads "invalid alias".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidPublishToAliasTask extends InvalidArgumentTask {
    InvalidPublishToAliasTask(IMqttActionListener listener) {
        super(listener, "alias");
    }
}
