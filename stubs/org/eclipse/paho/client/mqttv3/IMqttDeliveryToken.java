/* Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls. */
package org.eclipse.paho.client.mqttv3;

/**
 * Declares no getMessage, unlike Paho's IMqttDeliveryToken, which returns the message being
 * delivered.
 */
public interface IMqttDeliveryToken extends IMqttToken {
}
