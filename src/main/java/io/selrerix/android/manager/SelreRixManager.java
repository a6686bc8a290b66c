/*
 * Serves as the static entry point an app calls to start, stop and use the messaging service. Most
 * calls check their topic, alias, ids or key against a regular expression from the string table. A
 * valid argument is passed on to ListenerRegistry. An invalid one is logged, and if a listener was
 * given, the failure is handed to it through a task on a single background thread. Starting stores
 * the app key and proceeds only if NetworkUtils allows it. Stop and resume also disable or enable
 * the SelreRixReceiver component, so the receiver's state follows the service.
 */
package io.selrerix.android.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import io.selrerix.android.NetworkUtils;
import io.selrerix.android.core.ListenerRegistry;
import io.selrerix.android.core.SelreRixReceiver;
import io.selrerix.android.device.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

public class SelreRixManager {
    /**
     * Has exactly one thread, so failure callbacks run one at a time in the order submitted and
     * never on the caller's thread.
     */
    private static ExecutorService executor;

    public static final String MESSAGE_CONNECTED_ACTION;
    public static final String MESSAGE_DISCONNECTED_ACTION;
    public static final String MESSAGE_RECEIVED_ACTION;
    public static final String PRESENCE_RECEIVED_ACTION;
    public static final String PUBLISH_RECEIVED_ACTION;
    public static final String SUBSCRIBE_RECEIVED_ACTION;
    public static final String TAG;
    /**
     * Written by start(context, appKey) and reset to null when the class loads; static and
     * mutable, so the last caller wins.
     */
    public static String AppKey;


    public static final String MQTT_TOPIC;

    public static final String MQTT_MSG;

    public static final String LAST_PUB;
    public static final String LAST_SUB;

    public static final String HISTORY_TOPICS;

    /**
     * Holds log prefixes and, at index 1, the pattern used by isValidTopic; entries are chosen by
     * position.
     */
    private static final String[] strings;

    public SelreRixManager() {}

    public static void getAlias(final Context context, final IMqttActionListener listener) {
        // Only a null listener is refused here, and nothing is sent then because there is nobody
        // to answer.
        if (listener == null) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[3]).append(listener).toString());
            return;
        }
        ListenerRegistry.getAlias(context, listener);
    }

    public static void getAliasList(final Context context, final String alias, final IMqttActionListener listener) {
        if (!SelreRixManager.isValidTopic(alias)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(alias).toString());
            if (listener != null) {
                // The failure is known at once but is still delivered on the executor, so the
                // listener is never called on the caller's thread. Without a listener the error is
                // only logged.
                SelreRixManager.executor.execute(new InvalidAliasListTask(listener));
            }
        } else {
            ListenerRegistry.getAliasList(context, alias, listener);
        }
    }

    public static void getState(final Context context, final String ids, final IMqttActionListener listener) {
        if (!SelreRixManager.isValidTopic(ids)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[2]).append(ids).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidGetStateTask(listener));
            }
        } else {
            ListenerRegistry.getState(context, ids, listener);
        }
    }

    public static boolean isStopped(final Context context) {
        return ListenerRegistry.isStopped(context);
    }

    /**
     * The pattern is compiled on every call, and matches() needs the whole string to fit, not just
     * a part of it.
     */
    public static boolean isValidTopic(final String topic) {
        if (topic == null) {
            return false;
        }
        return Pattern.compile(SelreRixManager.strings[1]).matcher(topic).matches();
    }

    public static boolean isValidTopic(final String[] topics) {
        // Rejects null and more than 100 entries: 101 valid topics fail, 100 pass. An empty array
        // passes because the loop finds nothing to reject.
        if (topics == null || topics.length > 100) {
            return false;
        }
        for (final String s : topics) {
            if (!isValidTopic(s)) {
                return false;
            }
        }
        return true;
    }

    public static void ping(final Context context) {
        ListenerRegistry.ping(context);
    }

    public static void publish(final Context context, final String topic, final String msg, final IMqttActionListener listener) {
        if (!isValidTopic(topic)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(topic).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidPublishTopicTask(listener));
            }
        } else {
            // Passes a fixed 1 as the last argument, as the subscribe and unsubscribe calls below
            // do.
            ListenerRegistry.publish(context, topic, msg, listener, 1);
        }
    }

    public static void publishToAlias(final Context context, final String alias, final String msg, final IMqttActionListener listener) {
        if (!isValidTopic(alias)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[2]).append(alias).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidPublishToAliasTask(listener));
            }
        } else {
            ListenerRegistry.publishToAlias(context, alias, msg, listener);
        }
    }

    public static void report(final Context context, final String key, final String msg) {
        // report takes no listener, so an invalid key is only logged and the caller gets no
        // signal.
        if (!isValidTopic(key)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[5]).append(key).toString());
        } else {
            ListenerRegistry.report(context, key, msg);
        }
    }

    public static void resume(final Context context) {
        // The receiver is enabled before the registry resumes, the reverse of stop, which disables
        // it only after the registry has stopped.
        setReceiverEnabled(context, true);
        ListenerRegistry.resume(context);
    }

    public static void setAlias(final Context context, final String alias, final IMqttActionListener listener) {
        if (!isValidTopic(alias)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[2]).append(alias).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidAliasTask(listener));
            }
        } else {
            ListenerRegistry.setAlias(context, alias, listener);
        }
    }

    public static void setBroker(final Context context, final String brokerUrl) {
        ListenerRegistry.setBroker(context, brokerUrl);
    }

    /**
     * DONT_KILL_APP changes the component state without stopping the app's process.
     */
    private static void setReceiverEnabled(final Context context, final boolean receiverEnabled) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context.getApplicationContext(), SelreRixReceiver.class);
        if (!receiverEnabled) {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static void start(final Context context) {
        // When canStart returns false the call does nothing and reports no error.
        if (NetworkUtils.canStart(context)) {
            ListenerRegistry.start(context);
        }
    }

    public static void start(final Context context, final String appKey) {
        // Stored before the network check, so the key stays set even if start is refused.
        SelreRixManager.AppKey = appKey;
        start(context);
    }

    /**
     * The map is ignored; this overload behaves like start(context, appKey).
     */
    public static void start(final Context context, final String appKey, final Map map) {
        start(context, appKey);
    }

    public static void stop(final Context context) {
        ListenerRegistry.stop(context);
        setReceiverEnabled(context, false);
    }

    public static void subscribe(final Context context, final String topic, final IMqttActionListener listener) {
        if (!isValidTopic(topic)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(topic).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidSubscribeTopicTask(listener));
            }
        } else {
            ListenerRegistry.subscribe(context, topic, listener);
        }
    }

    public static void subscribe(final Context context, final String[] topics, final IMqttActionListener listener) {
        if (!isValidTopic(topics)) {
            // The topics array passes both the array check and the per-element pattern, so a null
            // or oversized array is reported here too.
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(topics).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidSubscribeTopicsTask(listener));
            }
        } else {
            ListenerRegistry.subscribe(context, topics, 1, listener);
        }
    }

    public static void subscribePresence(final Context context, final String alias, final IMqttActionListener listener) {
        if (!isValidTopic(alias)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(alias).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidSubscribePresenceTask(listener));
            }
        } else {
            ListenerRegistry.subscribePresence(context, alias, listener);
        }
    }

    public static void unsubscribe(final Context context, final String topic, final IMqttActionListener listener) {
        if (!isValidTopic(topic)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(topic).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidUnsubscribeTopicTask(listener));
            }
        } else {
            ListenerRegistry.unsubscribe(context, topic, 1, listener);
        }
    }

    public static void unsubscribe(final Context context, final String[] topics, final IMqttActionListener listener) {
        if (!isValidTopic(topics)) {
            // Uses a different log prefix than the single-topic unsubscribe, while validation is
            // the same array check as subscribe.
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[4]).append(topics).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidUnsubscribeTopicsTask(listener));
            }
        } else {
            ListenerRegistry.unsubscribe(context, topics, 1, listener);
        }
    }

    public static void unsubscribePresence(final Context context, final String alias, final IMqttActionListener listener) {
        if (!isValidTopic(alias)) {
            Logger.log(TAG, new StringBuilder(SelreRixManager.strings[0]).append(alias).toString());
            if (listener != null) {
                SelreRixManager.executor.execute(new InvalidUnsubscribePresenceTask(listener));
            }
        } else {
            ListenerRegistry.unsubscribePresence(context, alias, listener);
        }
    }

    /**
     * Unlike the other calls, a null listener here returns without logging, and the alias is
     * passed on without checking it against the pattern.
     */
    public static void getTopicList(Context context, String alias, IMqttActionListener listener) {
        if (listener == null) {
            return;
        }

        ListenerRegistry.getTopicList(context, alias, listener);
    }

    public static void getTopicList(Context context, IMqttActionListener listener) {
        if (listener == null) {
            return;
        }

        // Same as the overload above, but passes null as the alias.
        ListenerRegistry.getTopicList(context, null, listener);
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycle differs from the callback class's, so each class's decode only works
            // for its own constants. For example, index 3 gives key 80 here.
            switch (index % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the shared canonical instance, so equal constants are the same object.
        return new String(chars).intern();
    }

    static {
        // The static block runs once before any static member is used, so every constant and the
        // table are set before a method can read them.
        PRESENCE_RECEIVED_ACTION = decode("");
        PUBLISH_RECEIVED_ACTION = decode("");
        HISTORY_TOPICS = decode("");
        MESSAGE_DISCONNECTED_ACTION = decode("");
        MESSAGE_CONNECTED_ACTION = decode("");
        MQTT_MSG = decode("");
        LAST_PUB = decode("");
        MQTT_TOPIC = decode("");
        LAST_SUB = decode("");
        TAG = decode("");
        MESSAGE_RECEIVED_ACTION = decode("");
        SUBSCRIBE_RECEIVED_ACTION = decode("");
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        // Created in the static block, so the executor exists before any method can submit a
        // failure task.
        SelreRixManager.executor = Executors.newSingleThreadExecutor();
        SelreRixManager.AppKey = null;
    }
}
