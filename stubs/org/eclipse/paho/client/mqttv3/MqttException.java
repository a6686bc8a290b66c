/* Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls. */
package org.eclipse.paho.client.mqttv3;

public class MqttException extends Exception {
    /** CONNACK return codes: the server refused the user name or password, or the client. */
    public static final short REASON_CODE_FAILED_AUTHENTICATION = 4;
    public static final short REASON_CODE_NOT_AUTHORIZED = 5;
    public static final short REASON_CODE_CLIENT_NOT_CONNECTED = 32104;
    public static final short REASON_CODE_CONNECTION_LOST = 32109;

    private final int reasonCode;

    public MqttException(int reasonCode) {
        // Fixed text here; Paho's message comes from its catalog.
        super("MQTT error " + reasonCode);
        this.reasonCode = reasonCode;
    }

    public MqttException(int reasonCode, Throwable cause) {
        super("MQTT error " + reasonCode + ": " + cause, cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
