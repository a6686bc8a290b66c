/* Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls. */
package org.eclipse.paho.client.mqttv3;

public class MqttMessage {
    private final byte[] payload;

    public MqttMessage(byte[] payload) {
        // Null accepted; Paho throws.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
