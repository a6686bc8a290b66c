/* Stand-in for the Paho-fork MQTT client the SDK was built with: the stand-in keeps nothing in flight across connections. */
package org.eclipse.paho.client.mqttv3.persist;

public class MemoryPersistence {
}
