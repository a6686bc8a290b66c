/*
 * Describes one MQTT command as it passes from the intent to the connection and on to its
 * callbacks. requestId links the command back to the caller's listener, or is -1 when there is
 * none.
 */
package io.selrerix.android.core;

/**
 * A command for the MQTT connection: 1 subscribe, 2 publish, 3 unsubscribe, 4 alias (with its code).
 */
public final class ServiceAction {
    public final int type;
    public final String topic;
    public final String payload;
    public final int qos;
    public final Object tag;
    public final int requestId;
    /**
     * Not set by the constructor, so it stays 0 until assigned. It carries the operation byte for
     * alias actions.
     */
    public byte code;

    public ServiceAction(int type, String topic, String payload, int qos, Object tag, int requestId) {
        this.type = type;
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.tag = tag;
        this.requestId = requestId;
    }
}
