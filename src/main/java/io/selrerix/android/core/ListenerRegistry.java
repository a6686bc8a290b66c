/*
 * Each command packs its arguments into a Bundle under keys from the service's string table and
 * starts SelreRixService with an action name from the same table. A caller's listener is stored
 * under a fresh int request id, which travels in the bundle. The action callbacks later use that
 * id to take the listener back out. Alias answers instead go through the single aliasListener
 * slot. start and stop flip the service's static enabled flag before sending, so isStopped changes
 * as soon as they return.
 */
package io.selrerix.android.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.selrerix.android.device.DeviceInfo;
import io.selrerix.android.device.PrefStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

/**
 * Keeps the listeners of pending requests and sends the service the intents its onStartCommand reads.
 */
public final class ListenerRegistry {
    /**
     * Codes sent as the byte extra of alias requests. The service's handling of the alias action
     * tells the six operations apart by these values alone.
     */
    static final byte SET_ALIAS = 1;
    static final byte GET_ALIAS_LIST = 2;
    static final byte GET_STATE = 3;
    static final byte GET_TOPIC_LIST = 4;
    static final byte SUBSCRIBE_PRESENCE = 5;
    static final byte UNSUBSCRIBE_PRESENCE = 6;

    /** The listener of the pending alias request, answered on the reserved topic. */
    static volatile IMqttActionListener aliasListener;

    /** Told each time the service connects. */
    public static volatile IMqttActionListener connectListener;

    /**
     * Incremented before use, so ids begin at 1 and stay positive until the int wraps. -1
     * therefore means "no listener".
     */
    private static final AtomicInteger lastRequestId = new AtomicInteger();
    /**
     * Concurrent because callers add entries while the action callbacks remove them, possibly on
     * other threads.
     */
    private static final Map<Integer, IMqttActionListener> listeners = new ConcurrentHashMap<Integer, IMqttActionListener>();

    private ListenerRegistry() {}

    /** Returns and forgets the listener kept under the request id. */
    static IMqttActionListener get(int requestId) {
        return listeners.remove(Integer.valueOf(requestId));
    }

    /**
     * A null listener stores nothing and yields -1. Fire-and-forget calls such as report therefore
     * leave no entry behind, and get(-1) returns null.
     */
    static int keep(IMqttActionListener listener) {
        if (listener == null) {
            return -1;
        }
        int requestId = lastRequestId.incrementAndGet();
        listeners.put(Integer.valueOf(requestId), listener);
        return requestId;
    }

    private static void send(Context context, String action, Bundle extras) {
        // An explicit intent for SelreRixService. startService also creates the service when it is
        // not running, so every command can wake it.
        Intent intent = new Intent(context, SelreRixService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        context.startService(intent);
    }

    public static boolean isStopped(Context context) {
        return !SelreRixService.enabled;
    }

    static boolean isReconnectBlocked(Context context) {
        // Gives the same answer as isStopped, so reconnects are blocked exactly while the SDK is
        // stopped.
        return isStopped(context);
    }

    public static void setBroker(Context context, String brokerUrl) {
        // The broker URL only goes into preferences and no intent is sent, so it takes effect when
        // the service next reads that key.
        PrefStore.putString(context, SelreRixService.strings[18], brokerUrl);
    }

    public static void start(Context context) {
        // The flag is set before the intent goes out, so isStopped is already false when start
        // returns.
        SelreRixService.enabled = true;
        Bundle extras = new Bundle();
        extras.putInt(SelreRixService.strings[41], 0);
        send(context, SelreRixService.strings[50], extras);
    }

    public static void resume(Context context) {
        start(context);
    }

    public static void stop(Context context) {
        // Cleared before the intent is sent, so isStopped is true at once, and the receiver stops
        // pinging even before the service handles stop.
        SelreRixService.enabled = false;
        send(context, SelreRixService.strings[45], new Bundle());
    }

    public static void ping(Context context) {
        send(context, SelreRixService.strings[49], new Bundle());
    }

    public static void subscribe(Context context, String topic, IMqttActionListener listener) {
        // A single topic always goes out at qos 1. The array form takes the caller's qos.
        subscribe(context, new String[] {topic}, 1, listener);
    }

    public static void subscribe(Context context, String[] topics, int qos, IMqttActionListener listener) {
        topicAction(context, SelreRixService.strings[43], topics, qos, listener);
    }

    public static void unsubscribe(Context context, String topic, int qos, IMqttActionListener listener) {
        unsubscribe(context, new String[] {topic}, qos, listener);
    }

    public static void unsubscribe(Context context, String[] topics, int qos, IMqttActionListener listener) {
        topicAction(context, SelreRixService.strings[38], topics, qos, listener);
    }

    private static void topicAction(Context context, String action, String[] topics, int qos, IMqttActionListener listener) {
        Bundle extras = new Bundle();
        // The extra holds one string, so the topics are joined with a separator from the string
        // table. For example, news and sport travel as one value.
        extras.putString(SelreRixService.strings[14], DeviceInfo.join(topics, SelreRixService.strings[28]));
        // The id is -1 when there is no listener. The callback uses it to find the listener when
        // the action completes.
        extras.putInt(SelreRixService.strings[46], keep(listener));
        extras.putInt(SelreRixService.strings[51], qos);
        send(context, action, extras);
    }

    public static void publish(Context context, String topic, String msg, IMqttActionListener listener, int qos) {
        Bundle extras = new Bundle();
        // Publish uses the same topic key as subscribe, so the service reads the topic from one
        // place for both.
        extras.putString(SelreRixService.strings[14], topic);
        extras.putString(SelreRixService.strings[42], msg);
        extras.putInt(SelreRixService.strings[51], qos);
        extras.putInt(SelreRixService.strings[46], keep(listener));
        send(context, SelreRixService.strings[39], extras);
    }

    public static void publishToAlias(Context context, String alias, String msg, IMqttActionListener listener) {
        // An alias is published to as if it were a topic, always at qos 1.
        publish(context, alias, msg, listener, 1);
    }

    public static void report(Context context, String key, String msg) {
        // No listener is given, so no id is kept and the outcome is never reported back.
        publish(context, key, msg, null, 1);
    }

    /** Asks for this device's alias: a beat on the beat topic, answered on the reserved topic. */
    public static void getAlias(Context context, IMqttActionListener listener) {
        // Only the one aliasListener slot is used, not the request map. A second alias call before
        // the answer arrives replaces this listener, so only the latest caller is told.
        aliasListener = listener;
        // A null message with no listener: nothing is stored under a request id.
        publish(context, SelreRixService.strings[25], null, null, 1);
    }

    private static void alias(Context context, byte code, String topic, IMqttActionListener listener) {
        // Alias requests put the same listener in both the aliasListener slot and the request map.
        // It can then be reached through the answer on the reserved topic or through the request
        // id.
        aliasListener = listener;
        Bundle extras = new Bundle();
        extras.putString(SelreRixService.strings[14], topic);
        // All six alias operations share one action name. This byte alone selects the operation.
        extras.putByte(SelreRixService.strings[47], code);
        extras.putInt(SelreRixService.strings[46], keep(listener));
        send(context, SelreRixService.strings[48], extras);
    }

    public static void setAlias(Context context, String alias, IMqttActionListener listener) {
        alias(context, SET_ALIAS, alias, listener);
    }

    public static void getAliasList(Context context, String alias, IMqttActionListener listener) {
        alias(context, GET_ALIAS_LIST, alias, listener);
    }

    public static void getState(Context context, String ids, IMqttActionListener listener) {
        alias(context, GET_STATE, ids, listener);
    }

    public static void getTopicList(Context context, String alias, IMqttActionListener listener) {
        alias(context, GET_TOPIC_LIST, alias, listener);
    }

    public static void subscribePresence(Context context, String alias, IMqttActionListener listener) {
        alias(context, SUBSCRIBE_PRESENCE, alias, listener);
    }

    public static void unsubscribePresence(Context context, String alias, IMqttActionListener listener) {
        alias(context, UNSUBSCRIBE_PRESENCE, alias, listener);
    }
}
