/* Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls. */
package org.eclipse.paho.client.mqttv3;

public class MqttToken implements IMqttDeliveryToken {
    private final String[] topics;
    private String alias;

    public MqttToken() {
        this(null);
    }

    MqttToken(String[] topics) {
        this.topics = topics;
    }

    @Override
    public String[] getTopics() {
        return topics;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getAlias() {
        return alias;
    }
}
