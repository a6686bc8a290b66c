/*
 * Fails its listener with an IllegalArgumentException whose message reads "invalid topic".
 */
package io.selrerix.android.manager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

final class InvalidPublishTopicTask extends InvalidArgumentTask {
    InvalidPublishTopicTask(IMqttActionListener listener) {
        super(listener, "topic");
    }
}
