/* Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls. */
package org.eclipse.paho.client.mqttv3;

public class MqttConnectOptions {
    String userName;
    char[] password;
    int keepAliveInterval = 60;
    boolean cleanSession = true;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * Stores negatives; Paho throws IllegalArgumentException.
     */
    public void setKeepAliveInterval(int seconds) {
        this.keepAliveInterval = seconds;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }
}
