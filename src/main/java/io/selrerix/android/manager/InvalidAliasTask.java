/*
 * Fails its listener with an IllegalArgumentException reading "invalid alias".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidAliasTask extends InvalidArgumentTask {
    InvalidAliasTask(IMqttActionListener listener) {
        super(listener, "alias");
    }
}
