/*
 * Stand-in for the Paho-fork MQTT client the SDK was built with: only the members the SDK calls, as a small
 * MQTT 3.1.1 client over TCP (CONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH at QoS 0, 1 and 2 both ways, PINGREQ,
 * DISCONNECT). As Paho documents, an exception thrown by messageArrived shuts the connection down and is
 * reported to connectionLost; one thrown by an action listener is printed and the connection stays. expand() sends an action's code and topic as a QoS 1 PUBLISH on the
 * stand-in's own topic, "expand"; a plain broker answers nothing.
 */
package org.eclipse.paho.client.mqttv3;

import io.selrerix.android.core.ServiceAction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAsyncClient {
    static final String EXPAND_TOPIC = "expand";

    private final String host;
    private final int port;
    private final String clientId;
    private MqttCallback callback;
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;
    private volatile boolean connecting;
    private volatile boolean closing;
    private int lastId;
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    private final Queue<Pending> pings = new ConcurrentLinkedQueue<Pending>();

    private static final class Pending {
        final MqttToken token;
        final IMqttActionListener listener;
        final boolean delivery;

        Pending(MqttToken token, IMqttActionListener listener, boolean delivery) {
            this.token = token;
            this.listener = listener;
            this.delivery = delivery;
        }
    }

    /**
     * The persistence argument is ignored, so nothing is kept for redelivery; Paho stores
     * in-flight QoS 1 and 2 messages in it.
     */
    public MqttAsyncClient(String serverURI, String clientId, MemoryPersistence persistence) throws MqttException {
        URI uri = URI.create(serverURI);
        // Only tcp URIs are accepted; Paho's client also takes ssl, ws and wss.
        if (!"tcp".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException(serverURI);
        }
        this.host = uri.getHost();
        this.port = uri.getPort() == -1 ? 1883 : uri.getPort();
        this.clientId = clientId == null ? "" : clientId;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public IMqttToken connect(final MqttConnectOptions options, Object userContext, final IMqttActionListener listener)
            throws MqttException {
        // Both cases throw REASON_CODE_CLIENT_NOT_CONNECTED; Paho throws
        // REASON_CODE_CLIENT_CONNECTED when already connected and REASON_CODE_CONNECT_IN_PROGRESS
        // while connecting.
        if (connected || connecting) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        connecting = true;
        closing = false;
        final MqttToken token = new MqttToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    socket = s;
                    // The 10 s connect timeout is fixed; Paho takes it from MqttConnectOptions,
                    // where it defaults to 30 s.
                    s.connect(new InetSocketAddress(host, port), 10000);
                    out = s.getOutputStream();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    write(0x10, connectBody(options));
                    int header = in.read();
                    byte[] ack = readBody(in);
                    if (header >> 4 != 2 || ack.length < 2 || ack[1] != 0) {
                        shutdown();
                        connecting = false;
                        tell(listener, token, new MqttException(ack.length < 2 ? 0 : ack[1]));
                        return;
                    }
                    connected = true;
                    connecting = false;
                    tell(listener, token, null);
                    // Nothing here sends PINGREQ on its own; Paho pings the broker itself within
                    // the keep-alive interval, while here a ping is sent only through ping().
                    while (true) {
                        handle(in.read(), readBody(in));
                    }
                } catch (Exception e) {
                    if (connecting) {
                        shutdown();
                        connecting = false;
                        tell(listener, token, new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED, e));
                    } else {
                        lost(e);
                    }
                }
            }
        }, "MQTT " + clientId).start();
        return token;
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
                                      IMqttActionListener listener) throws MqttException {
        MqttToken token = new MqttToken(new String[] {topic});
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        utf(body, topic);
        int id = qos > 0 ? register(token, listener, true) : 0;
        if (qos > 0) {
            body.write(id >> 8);
            body.write(id);
        }
        body.write(payload, 0, payload.length);
        write(0x30 | qos << 1 | (retained ? 1 : 0), body.toByteArray());
        if (qos == 0) {
            complete(new Pending(token, listener, true));
        }
        return token;
    }

    public IMqttToken subscribe(String[] topics, int[] qos, Object userContext, IMqttActionListener listener)
            throws MqttException {
        MqttToken token = new MqttToken(topics);
        ByteArrayOutputStream body = idBody(register(token, listener, false));
        for (int i = 0; i < topics.length; i++) {
            utf(body, topics[i]);
            body.write(qos[i]);
        }
        write(0x82, body.toByteArray());
        return token;
    }

    public IMqttToken unsubscribe(String[] topics, Object userContext, IMqttActionListener listener)
            throws MqttException {
        MqttToken token = new MqttToken(topics);
        ByteArrayOutputStream body = idBody(register(token, listener, false));
        for (String topic : topics) {
            utf(body, topic);
        }
        write(0xA2, body.toByteArray());
        return token;
    }

    public IMqttToken ping(IMqttActionListener listener) throws MqttException {
        MqttToken token = new MqttToken();
        pings.add(new Pending(token, listener, false));
        write(0xC0, new byte[0]);
        return token;
    }

    public IMqttDeliveryToken expand(ServiceAction action) throws MqttException {
        byte[] topic = action.topic == null ? new byte[0] : action.topic.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[topic.length + 1];
        payload[0] = action.code;
        System.arraycopy(topic, 0, payload, 1, topic.length);
        return publish(EXPAND_TOPIC, payload, 1, false, null, null);
    }

    /**
     * quiesceTimeout is ignored, and a client that is not connected just shuts down; Paho waits
     * for in-flight work and throws REASON_CODE_CLIENT_ALREADY_DISCONNECTED when there is no
     * connection.
     */
    public void disconnect(long quiesceTimeout) throws MqttException {
        if (connected) {
            closing = true;
            write(0xE0, new byte[0]);
        }
        shutdown();
    }

    public void destory() throws MqttException {
        shutdown();
    }

    /**
     * Closes the socket even while connected and leaves the client reusable; Paho's close throws
     * if the client is still connected and rejects any use after closing.
     */
    public void close() throws MqttException {
        shutdown();
    }

    private void handle(int header, byte[] body) throws Exception {
        int id = body.length >= 2 ? (body[0] & 0xFF) << 8 | (body[1] & 0xFF) : 0;
        switch (header >> 4) {
            case 3: {
                int qos = header >> 1 & 3;
                int topicLength = id;
                int start = 2 + topicLength + (qos > 0 ? 2 : 0);
                String topic = new String(body, 2, topicLength, StandardCharsets.UTF_8);
                int packetId = qos > 0 ? (body[start - 2] & 0xFF) << 8 | (body[start - 1] & 0xFF) : 0;
                if (callback != null) {
                    callback.messageArrived(topic, new MqttMessage(Arrays.copyOfRange(body, start, body.length)));
                }
                if (qos == 1) {
                    write(0x40, idBody(packetId).toByteArray());
                } else if (qos == 2) {
                    write(0x50, idBody(packetId).toByteArray());
                }
                break;
            }
            case 5:
                write(0x62, idBody(id).toByteArray());
                break;
            case 6:
                write(0x70, idBody(id).toByteArray());
                break;
            case 9: {
                Pending p = pending.remove(id);
                for (int i = 2; i < body.length; i++) {
                    if ((body[i] & 0x80) != 0) {
                        if (p != null) {
                            tell(p.listener, p.token, new MqttException(body[i] & 0xFF));
                        }
                        return;
                    }
                }
                complete(p);
                break;
            }
            case 4:
            case 7:
            case 11:
                complete(pending.remove(id));
                break;
            case 13:
                complete(pings.poll());
                break;
            default:
                break;
        }
    }

    private void complete(Pending p) {
        if (p == null) {
            return;
        }
        if (p.delivery && callback != null) {
            callback.deliveryComplete(p.token);
        }
        tell(p.listener, p.token, null);
    }

    private static void tell(IMqttActionListener listener, MqttToken token, Throwable failure) {
        if (listener == null) {
            return;
        }
        try {
            if (failure == null) {
                listener.onSuccess(token);
            } else {
                listener.onFailure(token, failure);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void lost(Throwable cause) {
        if (closing) {
            return;
        }
        shutdown();
        MqttException e = new MqttException(MqttException.REASON_CODE_CONNECTION_LOST, cause);
        for (Pending p : pending.values()) {
            tell(p.listener, p.token, e);
        }
        pending.clear();
        pings.clear();
        if (callback != null) {
            callback.connectionLost(cause);
        }
    }

    private void shutdown() {
        closing = true;
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
        }
    }

    private synchronized int register(MqttToken token, IMqttActionListener listener, boolean delivery) {
        // Ids wrap from 65535 back to 1 without checking whether the id is still pending; Paho
        // skips ids in use and throws when none is free.
        lastId = lastId % 65535 + 1;
        pending.put(lastId, new Pending(token, listener, delivery));
        return lastId;
    }

    private synchronized void write(int header, byte[] body) throws MqttException {
        if (out == null || (!connected && header != 0x10 && header != 0xE0)) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                packet.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            packet.write(body, 0, body.length);
            out.write(packet.toByteArray());
            out.flush();
        } catch (IOException e) {
            throw new MqttException(MqttException.REASON_CODE_CONNECTION_LOST, e);
        }
    }

    private byte[] connectBody(MqttConnectOptions options) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        utf(body, "MQTT");
        body.write(4);
        boolean user = options.userName != null;
        boolean pass = user && options.password != null;
        body.write((user ? 0x80 : 0) | (pass ? 0x40 : 0) | (options.cleanSession ? 0x02 : 0));
        body.write(options.keepAliveInterval >> 8);
        body.write(options.keepAliveInterval);
        utf(body, clientId);
        if (user) {
            utf(body, options.userName);
        }
        if (pass) {
            utf(body, new String(options.password));
        }
        return body.toByteArray();
    }

    private static byte[] readBody(DataInputStream in) throws IOException {
        int length = 0;
        int digit;
        int multiplier = 1;
        do {
            digit = in.read();
            if (digit < 0) {
                throw new EOFException();
            }
            length += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private static ByteArrayOutputStream idBody(int id) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(id >> 8);
        body.write(id);
        return body;
    }

    private static void utf(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
