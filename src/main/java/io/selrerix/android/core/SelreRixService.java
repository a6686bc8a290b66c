/*
 * Runs a long-lived Android service that keeps an MQTT connection to a broker and carries out
 * subscribe, publish, unsubscribe and alias requests that arrive as start intents. onStartCommand
 * turns each intent into a ServiceAction. dispatchOrQueue then either sends it on a connected
 * client, or queues it in pendingActions and makes sure a ConnectThread is running. connect picks
 * the broker URI through refreshServerUri or a resolved fallback host, then starts an asynchronous
 * connect guarded by a timeout message. Timeouts, reconnects and pings are driven by delayed
 * messages on one handler, and listeners from ListenerRegistry are notified on a single-thread
 * executor.
 */
package io.selrerix.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import io.selrerix.android.NetworkUtils;
import io.selrerix.android.device.DeviceInfo;
import io.selrerix.android.device.HttpClient;
import io.selrerix.android.device.Logger;
import io.selrerix.android.device.PrefStore;
import io.selrerix.android.manager.SelreRixManager;
import io.selrerix.android.util.SyncManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class SelreRixService extends Service {

    /**
     * The Constant PING_TIMEOUT_MSG.
     */
    static final int PING_TIMEOUT_MSG = 1006;

    /**
     * The Constant SUB_TIMEOUT_MSG.
     */
    static final int SUB_TIMEOUT_MSG = 1002;

    /**
     * The Constant CONNECT_TIMEOUT_MSG.
     */
    static final int CONNECT_TIMEOUT_MSG = 1005;

    /**
     * The Constant PUB_TIMEOUT_MSG.
     */
    static final int PUB_TIMEOUT_MSG = 1001;

    /**
     * The Constant ALIAS_TIMEOUT_MSG.
     */
    static final int ALIAS_TIMEOUT_MSG = 1009;

    /**
     * The Constant UNSUB_TIMEOUT_MSG.
     */
    static final int UNSUB_TIMEOUT_MSG = 1003;

    /**
     * The Constant PUB_BEAT_TIMEOUT_MSG.
     */
    static final int PUB_BEAT_TIMEOUT_MSG = 1004;

    /**
     * The Constant RECONNECT_MSG.
     */
    static final int RECONNECT_MSG = 1000;

    /**
     * The Constant DELAYED_RECONNECT_MSG.
     */
    static final int DELAYED_RECONNECT_MSG = 1007;

    /**
     * The server uri.
     */
    public static String serverUri;

    /**
     * URI read from preferences in onCreate. When it is non-blank it overrides the URI picked in
     * both branches of connect. It is kept only if it starts with strings[3], the same prefix
     * refreshServerUri demands of a server-supplied URI.
     */
    public static String savedServerUri;

    /**
     * The port.
     */
    static int port = 1883;

    /**
     * The user name.
     */
    static String userName;

    /**
     * The password.
     */
    static char[] password;

    /**
     * The client id.
     */
    public static String clientId;

    /**
     * The callback executor.
     */
    static ExecutorService callbackExecutor;

    /**
     * The last sync time.
     */
    static long lastSyncTime;

    /**
     * The sync interval millis.
     */
    public static long syncIntervalMillis = 60 * 60 * 1000;

    /**
     * The last register time.
     */
    private static long lastRegisterTime;

    /**
     * The last ping time.
     */
    static long lastPingTime;

    /**
     * The time the last message arrived.
     */
    static volatile long lastMessageTime;

    /**
     * The pending actions.
     */
    Queue<ServiceAction> pendingActions = new ConcurrentLinkedQueue<ServiceAction>();

    /**
     * Diagnostic slots written by the resolve and register steps. Index 2 holds how the register
     * host was resolved, or 1 when resolution failed. Index 3 holds the register outcome: 0 when
     * skipped within the interval, 1 on failure, 2 when a fresh URI was accepted. Index 4 holds
     * how the broker fallback host was resolved. Indices 0 and 1 are not written in this class.
     */
    public static byte[] statusCodes;

    /**
     * Id of the thread that ran onCreate; it is written only there.
     */
    private static long mainThreadId;

    /**
     * The connect lock.
     */
    ReentrantLock connectLock = new ReentrantLock();

    /**
     * The state lock.
     */
    ReentrantLock stateLock = new ReentrantLock();

    /**
     * The handler.
     */
    Handler handler = new ServiceHandler(this);

    /**
     * The workerLock.
     */
    ReentrantLock workerLock = new ReentrantLock();

    /**
     * Set through setPaused. While it is true, disconnect returns at once and ensureWorker will
     * not replace a finished worker. The failure path of connect clears it, and so does
     * resumeAndDisconnect before it disconnects.
     */
    protected boolean paused = false;

    public static boolean enabled = true;

    /**
     * The mqttClient.
     */
    MqttAsyncClient mqttClient;

    /**
     * The single connection thread, created or replaced only inside ensureWorker under workerLock.
     * currentState reports CONNECTING while this thread is alive, even if the client itself is not
     * connecting.
     */
    private ConnectThread worker = null;

    /**
     * The retry count.
     */
    int retryCount = 0;

    /**
     * The application key.
     */
    static String appKey;

    public static int defaultQos = 2;
    /**
     * Drives three timings. The alarm fires heartbeatSeconds ahead, the MQTT keep-alive is
     * heartbeatSeconds + 60 s, and the reconnect delay is capped at heartbeatSeconds * 500 ms.
     * Example: with 300 these are 300000 ms, 360 s and 150000 ms.
     */
    public static int heartbeatSeconds = 300;
    /**
     * Filled once by the static initializer. Every preference key, intent action, extra key and
     * log text in the class is looked up here by index, so the entries must keep their positions.
     */
    static final String[] strings;

    /**
     * Sets the paused.
     *
     * @param p the new paused
     */
    public synchronized final void setPaused(boolean p) {
        // Synchronized on the service, the same monitor ensureWorker holds, so a pause change
        // cannot interleave with a worker replacement.
        paused = p;
    }

    /**
     * Loads the stored user name, password and client id.
     */
    static boolean loadCredentials(Context ctx) {
        // The stored record is one string under key strings[12]; a blank or missing record means
        // there are no credentials.
        String data = PrefStore.getString(ctx, strings[12], "");
        if (DeviceInfo.isBlank(data)) {
            return false;
        }
        // split treats strings[16] as a regular expression. With fewer than three parts the method
        // returns false and leaves the earlier static values untouched; parts beyond the third are
        // ignored.
        String[] parts = data.split(strings[16]);
        if (parts.length < 3) {
            return false;
        }
        userName = parts[0];
        password = parts[1].toCharArray();
        clientId = parts[2];
        if (!DeviceInfo.isBlank(clientId)) {
            clientId = clientId.replace("", "");
        }
        new StringBuilder(strings[17]).append(clientId).toString();
        Logger.trace();
        return true;
    }

    static {
        // Entries are decoded in array order so that each index in strings matches its position
        // here.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[encoded.length];
        for (int idx = 0; idx < encoded.length; idx++) {
            s[idx] = decode(encoded[idx]);
        }
        strings = s;
        // Seeds defaults that loadCredentials, importCredentials and refreshServerUri overwrite
        // later.
        serverUri = decode("");
        userName = decode("");
        password = decode("").toCharArray();
        clientId = "";
        appKey = decode("");
        // One worker thread, so listener notifications run one at a time in submission order, off
        // the handler and MQTT client threads.
        callbackExecutor = Executors.newSingleThreadExecutor();
        statusCodes = new byte[5];
    }

    // each character is xor-ed with a key chosen by its position modulo 5
    private static String decode(String key) {
        // XOR is its own inverse, so running decode on its own output restores the input; an empty
        // input yields an empty string. The result is interned, so equal decoded strings share one
        // instance.
        char[] chars = key.toCharArray();
        for (int off = 0, len = chars.length; off < len; off++) {
            switch (off % 5) {
                case 0:
                    chars[off] = (char) (chars[off] ^ 90);
                    break;
                case 1:
                    chars[off] = (char) (chars[off] ^ 15);
                    break;
                case 2:
                    chars[off] = (char) (chars[off] ^ 56);
                    break;
                case 3:
                    chars[off] = (char) (chars[off] ^ 116);
                    break;
                default:
                    chars[off] = (char) (chars[off] ^ 93);
            }
        }
        return new String(chars).intern();
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Logger.trace();
        mainThreadId = Thread.currentThread().getId();
        // With the app disabled, onCreate starts no connection thread and arms no alarm.
        if (!NetworkUtils.isAppEnabled(this.getApplicationContext())) {
            return;
        }
        savedServerUri = PrefStore.getString(this.getApplicationContext(), strings[18], null);
        if (!DeviceInfo.isBlank(savedServerUri) && !savedServerUri.startsWith(strings[3])) {
            savedServerUri = null;
        }
        // Starts connecting first, then arms the first keep-alive alarm.
        ensureWorker();
        scheduleAlarm();
    }

    /**
     * Asks the register endpoint for a broker URI at most once per 10 minutes. A return of true
     * tells connect that serverUri can be used as is.
     */
    final boolean refreshServerUri() {
        // refresh interval is at least 10 minutes
        if (Math.abs(System.currentTimeMillis() - lastRegisterTime) < 10 * 60 * 1000) {
            Logger.trace();
            statusCodes[3] = 0;
            return true;
        }
        try {
            // strings[7] is the default endpoint. It is replaced by strings[5] + ip + strings[6]
            // only when host strings[9] resolves.
            String domainUrl = strings[7];
            JSONObject requestJson = new JSONObject();
            requestJson.put("", NetworkUtils.sdkVersion);
            requestJson.put("", strings[10]);
            requestJson.put("", DeviceInfo.getNetworkType(this.getApplicationContext()));
            requestJson.put("", DeviceInfo.getOperator(this.getApplicationContext()));
            if (!DeviceInfo.isBlank(clientId)) {
                requestJson.put("", clientId);
            }
            String ip = DeviceInfo.resolveHostTimed(strings[9]);
            if (!DeviceInfo.isBlank(ip)) {
                domainUrl = new StringBuilder(strings[5]).append(ip).append(strings[6]).toString();
                // The resolve method is copied and then reset to 0, so the next resolution starts
                // from a clean value.
                statusCodes[2] = DeviceInfo.resolveMethod;
                DeviceInfo.resolveMethod = 0;
            } else {
                statusCodes[2] = 1;
                DeviceInfo.resolveMethod = 0;
            }

            new StringBuilder(strings[8]).append(requestJson).toString();
            Logger.debug();

            // Any failure here, whether network, JSON parsing or a missing key, lands in the catch
            // block and yields status 1 and false.
            String response = HttpClient.post(this.getApplicationContext(),
                    domainUrl, requestJson.toString(), false);
            JSONObject responseJson = new JSONObject(response);
            String srv = responseJson.getString("");
            // A URI is accepted only with the strings[3] prefix. lastRegisterTime moves only on
            // success, so a failed register is retried on the next call without the 10-minute
            // wait.
            if (!DeviceInfo.isBlank(srv) && srv.startsWith(strings[3])) {
                new StringBuilder(strings[4]).append(srv).toString();
                Logger.debug();
                serverUri = srv;
                lastRegisterTime = System.currentTimeMillis();
                statusCodes[3] = 2;
                return true;
            }
        } catch (Exception e) {
            e.getMessage();
            Logger.warn();
        }
        statusCodes[3] = 1;
        return false;
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.trace();
        try {
            // A failure while closing is only logged, so destruction always completes.
            closeClient();
        } catch (Exception e) {
            e.getMessage();
            Logger.warn();
        }
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; callers reach the service only through start intents.
        return null;
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a sticky restart the intent is null. Then no branch matches, but START_STICKY is
        // still returned.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(strings[50])) {
            final Bundle extras = intent.getExtras();
            final int delay = extras.getInt(strings[41], 0);
            // With delay 0, any pending immediate reconnect is replaced by a fresh one, unless a
            // delayed reconnect is already waiting, in which case that delay wins. With a nonzero
            // delay, both kinds are cleared so only the latest delay stands. Example: a 5000 ms
            // request arriving while a delayed reconnect has 2 s left cancels it and waits 5000
            // ms.
            if (delay == 0) {
                handler.removeMessages(RECONNECT_MSG);
                if (!handler.hasMessages(DELAYED_RECONNECT_MSG)) {
                    handler.sendEmptyMessage(RECONNECT_MSG);
                }
            } else {
                new StringBuilder(strings[44])
                        .append(delay)
                        .append(strings[40])
                        .toString();
                Logger.debug();
                handler.removeMessages(RECONNECT_MSG);
                handler.removeMessages(DELAYED_RECONNECT_MSG);
                handler.sendEmptyMessageDelayed(DELAYED_RECONNECT_MSG, delay);
            }
        } else if (action != null && action.equals(strings[43])) {
            final Bundle extras = intent.getExtras();
            final String topic = extras.getString(strings[14]);
            // A requestId of -1, the default, means the caller registered no listener. qos
            // defaults to 1.
            final int requestId = extras.getInt(strings[46], -1);
            final int qos = extras.getInt(strings[51], 1);
            // type 1: subscribe
            ServiceAction svcAction = new ServiceAction(1, topic, null,
                    qos, null, requestId);
            dispatchOrQueue(svcAction);
        } else if (action != null && action.equals(strings[39])) {

            final Bundle extras = intent.getExtras();
            final String topic = extras.getString(strings[14]);
            final String message = extras.getString(strings[42]);
            final int qos = extras.getInt(strings[51], 1);
            final int requestId = extras.getInt(strings[46], -1);

            // A publish without a topic is dropped without a timeout or a listener call.
            if (topic != null) {
                // type 2: publish
                ServiceAction svcAction = new ServiceAction(2, topic, message,
                        qos, null, requestId);
                dispatchOrQueue(svcAction);
            }
        } else if (action != null && action.equals(strings[38])) {
            final Bundle extras = intent.getExtras();
            final String topic = extras.getString(strings[14]);
            final int requestId = extras.getInt(strings[46], -1);
            final int qos = extras.getInt(strings[51], 1);
            // type 3: unsubscribe
            ServiceAction svcAction = new ServiceAction(3, topic, null, qos, null, requestId);
            dispatchOrQueue(svcAction);
        } else if (action != null && action.equals(strings[45])) {
            // Disconnects with a zero quiesce time and destroys the client before the service
            // stops itself. An MQTT failure is logged and the service still stops.
            if (mqttClient != null) {
                try {
                    mqttClient.disconnect(0l);
                    mqttClient.destory();
                } catch (MqttException e) {
                    Logger.error();
                }
            }
            stopSelf();
        } else if (action != null && action.equals(strings[49])) {
            // Schedules a reconnect in 2 s unless one is already pending, so repeated intents
            // collapse into one attempt.
            if (!handler.hasMessages(RECONNECT_MSG)) {
                Logger.debug();
                handler.sendEmptyMessageDelayed(RECONNECT_MSG, 2000);
            }
        } else if (action != null && action.equals(strings[48])) {
            final Bundle extras = intent.getExtras();
            final String topic = extras.getString(strings[14]);
            final byte code = extras.getByte(strings[47]);
            final int requestId = extras.getInt(strings[46], -1);
            // type 4: alias
            ServiceAction svcAction = new ServiceAction(4, topic, null, 0, null, requestId);
            svcAction.code = code;
            dispatchOrQueue(svcAction);
        }
        // The system restarts the service after killing it, passing a null intent.
        return START_STICKY;
    }

    /**
     * The order of checks matters. A missing client or worker is UNINITIALIZED. A connected client
     * counts as CONNECTED even while the worker is still alive. A live worker or a connecting
     * client counts as CONNECTING.
     */
    final ConnectionState currentState() {
        if (mqttClient == null || worker == null) {
            return ConnectionState.UNINITIALIZED;
        } else if (mqttClient.isConnected()) {
            return ConnectionState.CONNECTED;
        } else if (mqttClient.isConnecting() || worker.isAlive()) {
            return ConnectionState.CONNECTING;
        } else {
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Each type arms its timeout, then sends at once when connected, queues when connecting, or
     * queues and starts a worker otherwise. flushPendingActions feeds queued actions back through
     * here, which is why the timeout helpers skip arming a second timeout.
     */
    final void dispatchOrQueue(ServiceAction action) {
        switch (action.type) {
            case 1: {
                // subscribe
                handleSubscribe(action);
                break;
            }
            case 2: {
                // publish
                if (action.requestId != -1) {
                    scheduleTimeout(PUB_TIMEOUT_MSG, action);
                } else if (strings[25].equals(action.topic)) {
                    Logger.debug();
                    handler.removeMessages(PUB_BEAT_TIMEOUT_MSG);
                    handler.sendEmptyMessageDelayed(PUB_BEAT_TIMEOUT_MSG, 30000);
                }

                switch (currentState()) {
                    case CONNECTED:
                        try {
                            new StringBuilder(strings[30]).append(action.topic)
                                    .toString();
                            Logger.debug();
                            // A blank payload is sent as zero bytes, encoded with charset
                            // strings[26].
                            byte[] payload = (action != null && !DeviceInfo.isBlank(action.payload)) ? action.payload
                                    .getBytes(strings[26]) : "".getBytes(strings[26]);
                            // Published as non-retained; the outcome is reported through
                            // PublishCallback.
                            mqttClient.publish(action.topic, payload, action.qos, false, null,
                                    new PublishCallback(SelreRixService.this, action));
                        } catch (Exception e) {
                            new StringBuilder(strings[24])
                                    .append(e.getMessage()).toString();
                            Logger.warn();
                            // On a send failure, the listener is told through the executor, and
                            // the timeout and any queued copy are cleared. Without a request id
                            // nothing is reported.
                            if (action.requestId != -1) {
                                IMqttActionListener l = ListenerRegistry.get(action.requestId);
                                if (l != null) {
                                    FailureNotifier notifier = new FailureNotifier(
                                            SelreRixService.this, l, e);
                                    callbackExecutor.execute(notifier);
                                }
                                finishAction(PUB_TIMEOUT_MSG, action);
                            }
                        }
                        break;
                    case CONNECTING:
                        addPendingAction(action);
                        break;
                    default:
                        addPendingAction(action);
                        ensureWorker();
                        break;
                }
                break;
            }
            case 3: {
                // unsubscribe
                scheduleTimeout(UNSUB_TIMEOUT_MSG, action);

                switch (currentState()) {
                    case CONNECTED:
                        try {
                            new StringBuilder(strings[29]).append(action.topic)
                                    .toString();
                            Logger.debug();
                            // One action can name several topics separated by strings[28], which
                            // split treats as a regular expression.
                            String[] topics = action.topic.split(strings[28]);
                            mqttClient.unsubscribe(topics, null, new UnsubscribeCallback(SelreRixService.this, action));
                        } catch (Exception e) {
                            e.getMessage();
                            Logger.warn();
                            if (action.requestId != -1) {
                                IMqttActionListener l = ListenerRegistry.get(action.requestId);
                                if (l != null) {
                                    UnsubscribeFailureNotifier notifier = new UnsubscribeFailureNotifier(
                                            SelreRixService.this, l, e);
                                    callbackExecutor.execute(notifier);
                                }
                                finishAction(UNSUB_TIMEOUT_MSG, action);
                            }
                        }
                        break;
                    case CONNECTING:
                        addPendingAction(action);
                        break;
                    default:
                        addPendingAction(action);
                        // Start connection thread if needed
                        ensureWorker();
                }

                break;
            }
            case 4: {
                // alias
                scheduleAliasTimeout(action);

                switch (currentState()) {
                    case CONNECTED:
                        try {
                            new StringBuilder(strings[27]).append(action.topic)
                                    .toString();
                            Logger.debug();
                            mqttClient.expand(action);
                        } catch (Exception e) {
                            // Unlike the other types, an alias failure is reported and finished
                            // without checking for requestId -1.
                            IMqttActionListener l = ListenerRegistry.get(action.requestId);
                            if (l != null) {
                                callbackExecutor.execute(new FailureNotifier(SelreRixService.this, l, e));
                            }
                            finishAction(ALIAS_TIMEOUT_MSG, action);
                        }
                        break;
                    case CONNECTING:
                        addPendingAction(action);
                        break;
                    default:
                        addPendingAction(action);
                        // Start connection thread if needed
                        ensureWorker();
                }

                break;
            }
            default:
                // An unknown type is logged and dropped.
                Logger.warn();
        }
    }

    /**
     * Same 30 s timeout scheme as scheduleTimeout, under ALIAS_TIMEOUT_MSG.
     */
    private void scheduleAliasTimeout(ServiceAction action) {
        // schedule timeout for the action
        Message msg = new Message();
        msg.obj = action.requestId;
        msg.what = ALIAS_TIMEOUT_MSG;
        if (!handler.hasMessages(ALIAS_TIMEOUT_MSG, Integer.valueOf(action.requestId))) {
            handler.sendMessageDelayed(msg, 30000);
        }
    }

    final void cancelConnectTimeout() {
        // Removes the 10 s connect timeout armed in connect.
        handler.removeMessages(CONNECT_TIMEOUT_MSG);
    }

    final void cancelPingTimeout() {
        handler.removeMessages(PING_TIMEOUT_MSG);
    }

    /**
     * The timeout is keyed by message type and boxed request id. An action that already has one
     * keeps its original deadline when requeued. Example: an action queued at t=0 and flushed at
     * t=20 s still times out at t=30 s.
     */
    private void scheduleTimeout(int type, ServiceAction action) {
        // schedule timeout for the action
        Message msg = new Message();
        msg.obj = action.requestId;
        msg.what = type;
        if (!handler.hasMessages(type, Integer.valueOf(action.requestId))) {
            handler.sendMessageDelayed(msg, 30000);
        }
    }

    /**
     * Called once a request has succeeded or failed, so that its timeout does not also fire and no
     * queued copy is sent again.
     */
    final void finishAction(int msgWhat, ServiceAction action) {
        handler.removeMessages(msgWhat, Integer.valueOf(action.requestId));
        removeActions(action.requestId);
    }

    /**
     * Removes queued actions with the given request id.
     *
     * @param requestId the request id
     */
    private void removeActions(int requestId) {
        try {
            // The iterator of ConcurrentLinkedQueue is weakly consistent, so removing entries
            // during iteration does not throw, and every matching entry is removed.
            for (ServiceAction action : pendingActions) {
                if (requestId == action.requestId) {
                    pendingActions.remove(action);
                }
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    /**
     * Queues an action, keeping at most 100 of them.
     *
     * @param action the action
     */
    private void addPendingAction(ServiceAction action) {
        try {
            // When the queue passes 100 entries the oldest is dropped without notifying its
            // listener. Any timeout already armed for it still fires later.
            pendingActions.offer(action);
            if (pendingActions.size() > 100) {
                pendingActions.poll();
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    /**
     * Handle subscribe.
     *
     * @param action the action
     */
    private void handleSubscribe(ServiceAction action) {
        scheduleTimeout(SUB_TIMEOUT_MSG, action);

        switch (currentState()) {
            case CONNECTED:
                try {
                    new StringBuilder(strings[31]).append(action.topic)
                            .toString();
                    Logger.debug();
                    // Every topic in the list gets the same qos. Example: two topics with qos 1
                    // give qos array [1, 1].
                    String[] topics = action.topic.split(strings[28]);
                    int[] qos = new int[topics.length];
                    for (int i = 0; i < qos.length; i++) {
                        qos[i] = action.qos;
                    }
                    mqttClient.subscribe(topics, qos, null, new SubscribeCallback(SelreRixService.this, action));
                } catch (Exception e) {
                    Logger.error();
                    if (action.requestId != -1) {
                        IMqttActionListener l = ListenerRegistry.get(action.requestId);
                        if (l != null) {
                            SubscribeFailureNotifier notifier = new SubscribeFailureNotifier(
                                    SelreRixService.this, l, e);
                            callbackExecutor.execute(notifier);
                        }
                        finishAction(SUB_TIMEOUT_MSG, action);
                    }
                }
                break;
            case CONNECTING:
                addPendingAction(action);
                break;
            default:
                addPendingAction(action);
                // Start connection thread if needed
                ensureWorker();
        }

    }

    /**
     * Ensure worker.
     */
    synchronized final void ensureWorker() {
        // Starts a ConnectThread when the client is not connected and none exists, or replaces a
        // finished one unless paused. join on a dead thread returns at once. Both the monitor and
        // workerLock guard the swap, so two callers cannot start two threads.
        Logger.debug();

        workerLock.lock();
        try {
            if (currentState() == ConnectionState.CONNECTED) {
                Logger.debug();
            } else if (worker == null) {
                try {
                    Logger.debug();
                    worker = new ConnectThread(SelreRixService.this);
                    worker.start();
                } catch (Exception e) {
                    Logger.error();
                }
            } else if (!worker.isAlive() && !paused) {
                try {
                    Logger.debug();
                    worker.join();
                    worker = new ConnectThread(SelreRixService.this);
                    worker.start();
                } catch (Exception e) {
                    Logger.info();
                }
            } else if (worker == null || !worker.isAlive()) {
                if (paused) {
                    Logger.debug();
                } else {
                    Logger.debug();
                }
            } else {
                new StringBuilder(strings[20])
                        .append(worker.isAlive()).toString();
                Logger.debug();
            }
        } finally {
            workerLock.unlock();
        }
    }

    /**
     * Schedule reconnect.
     */
    final void scheduleReconnect() {
        // Gives up when reconnecting is blocked, when there is no network, or when the screen is
        // off and the charging state is 0 or less.
        if (ListenerRegistry.isReconnectBlocked(this.getApplicationContext())) {
            return;
        }
        if (!isNetworkAvailable()) {
            return;
        }
        int chargingType = DeviceInfo.getChargingState(this.getApplicationContext());
        if (!DeviceInfo.isScreenOn(this.getApplicationContext()) && chargingType <= 0) {
            return;
        }
        // The delay is 2^retryCount * 3000 ms, computed before the counter moves. Five attempts
        // are scheduled at 3, 6, 12, 24 and 48 s. The sixth call raises the count to 6 and stops
        // unless the charging state is 1. On that state, retries continue with the delay capped at
        // heartbeatSeconds * 500, for example 150000 ms with 300. resetRetryCount restarts the
        // sequence.
        int delay = (int) (Math.pow(2, retryCount) * 3 * 1000);
        retryCount++;
        if (retryCount == 3) {
            lastRegisterTime = 0;
        }
        if (delay > heartbeatSeconds * 500) {
            delay = heartbeatSeconds * 500;
        }
        if (retryCount > 5 && chargingType != 1) {
            return;
        }
        // A pending reconnect is not replaced, but the counter has still advanced.
        if (!handler.hasMessages(RECONNECT_MSG)) {
            new StringBuilder(strings[0])
                    .append(delay).append(strings[1]).append(retryCount).toString();
            Logger.debug();
            handler.sendEmptyMessageDelayed(RECONNECT_MSG, delay);
        }
    }

    /**
     * Close client.
     */
    final void closeClient() {
        if (mqttClient != null) {
            try {
                // Errors from close are logged so that callers can continue with their reconnect.
                mqttClient.close();
            } catch (Exception e) {
                Logger.error();
            }
        }
    }

    /**
     * Disconnect.
     *
     */
    final void disconnect() {
        // While paused, the method returns before touching the client or the wake lock.
        if (paused) {
            return;
        }

        try {
            // A concurrent caller that finds the lock held returns at once rather than waiting, so
            // only one teardown runs.
            if (stateLock.isLocked()) {
                Logger.debug();
                return;
            } else {
                stateLock.lock();
                Logger.debug();
            }

            try {
                if (mqttClient != null) {
                    mqttClient.disconnect(0l);
                }
            } catch (MqttException e) {
                Logger.error();
            }

            // Destroy runs in its own try so that a failed disconnect does not skip it.
            try {
                if (mqttClient != null) {
                    mqttClient.destory();
                }
            } catch (MqttException e) {
                Logger.error();
            }

            // Without a network, no worker is started here.
            if (isNetworkAvailable()) {
                ensureWorker();
            }
        } finally {
            if (stateLock.isHeldByCurrentThread()) {
                stateLock.unlock();
            }
            // Runs on every path past the paused check, including the early return when the lock
            // is held.
            DeviceInfo.releaseWakeLock();
        }
    }

    /**
     * Schedule alarm.
     */
    final void scheduleAlarm() {
        Logger.debug();

        // A one-shot RTC_WAKEUP alarm heartbeatSeconds ahead. Because the intent and request code
        // 0 stay the same and FLAG_UPDATE_CURRENT is used, each call replaces the previous alarm
        // rather than adding another, so the alarm has to be re-armed each cycle.
        Intent intent = new Intent(this, SelreRixReceiver.class);
        intent.setAction(strings[36]);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(strings[37]);
        long nextTime = System.currentTimeMillis() + heartbeatSeconds * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
        String.format(strings[35], Integer.valueOf(heartbeatSeconds));
        Logger.trace();
    }

    /**
     * Cancels the keep-alive alarm that scheduleAlarm set.
     */
    final void stopKeepAlive() {
        // Builds a PendingIntent equal to the one in scheduleAlarm (same receiver, action and
        // request code 0), which is what lets cancel match that alarm.
        Intent intent = new Intent(this, SelreRixReceiver.class);
        intent.setAction(strings[36]);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(strings[37]);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The connection state, or STOPPED while the SDK is stopped.
     */
    public final ConnectionState getConnectionState() {
        // The stopped flag in ListenerRegistry takes precedence over the live client state.
        if (ListenerRegistry.isStopped(getApplicationContext())) {
            return ConnectionState.STOPPED;
        }
        return currentState();
    }

    /**
     * After a lost connection: tells the app and schedules the next attempt.
     */
    static void reconnect(SelreRixService service, String reason) {
        Logger.debug();
        // The app is told about the loss before the next attempt is scheduled, and
        // scheduleReconnect may decide not to schedule one.
        broadcastAction(service, SelreRixManager.MESSAGE_DISCONNECTED_ACTION);
        service.scheduleReconnect();
    }

    /**
     * Notify connected.
     */
    protected final void notifyConnected() {
        Logger.debug();
        try {
            // The listener runs on the callback executor, not on the calling thread.
            IMqttActionListener l = ListenerRegistry.connectListener;
            if (l != null) {
                ConnectedNotifier n = new ConnectedNotifier(SelreRixService.this, l);
                callbackExecutor.execute(n);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(strings[19]);
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * Returns the cached id when present, otherwise loads the stored record. The result can still
     * be blank if no record exists.
     */
    public static String getClientId(Context context) {
        if (!DeviceInfo.isBlank(clientId)) {
            return clientId;
        }
        loadCredentials(context);
        return clientId;
    }

    /**
     * Broadcast.
     *
     * @param context the context
     * @param action the action
     * @param topic the topic
     * @param message the message
     */
    public static void broadcast(Context context, String action, String topic,
                                 String message) {
        // Extras are added only when non-blank. The package name is added as category, so only
        // receivers filtering on that category match.
        Intent intent = new Intent(action);
        if (!DeviceInfo.isBlank(topic)) {
            intent.putExtra(strings[14], topic);
        }
        if (!DeviceInfo.isBlank(message)) {
            intent.putExtra(strings[15], message);
        }
        intent.addCategory(context.getPackageName());
        context.sendBroadcast(intent);
    }

    static int resetRetryCount(SelreRixService service, int count) {
        // Puts the next scheduleReconnect back on its first 3 s delay.
        service.retryCount = 0;
        return 0;
    }

    static void broadcastAction(SelreRixService service, String action) {
        broadcast(service.getApplicationContext(), action, null, null);
    }

    /**
     * Dispatches every queued action.
     */
    static void flushPendingActions(SelreRixService service) {
        Logger.debug();
        try {
            ServiceAction action;
            // an action that can't run yet is queued again, so take only those queued now
            int count = service.pendingActions.size();
            while (count-- > 0 && (action = service.pendingActions.poll()) != null) {
                service.dispatchOrQueue(action);
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    static void clearCredentials(SelreRixService service) {
        // Stores an empty string instead of removing the key; loadCredentials treats a blank
        // record as absent.
        PrefStore.putString(service.getApplicationContext(), strings[12], "");
    }

    static void closeAndReconnect(SelreRixService service) {
        service.closeClient();
        service.scheduleReconnect();
    }

    /**
     * Checks whether the first topic of the token is the reserved one.
     */
    static boolean isReservedTopicToken(SelreRixService service, IMqttToken token) {
        Logger.debug();
        String[] topics;
        String topic;
        // A null token, null topics or an empty array all count as not reserved.
        if (token != null && (topics = token.getTopics()) != null && topics.length > 0) {
            topic = topics[0];
        } else {
            topic = null;
        }
        return !DeviceInfo.isBlank(topic) && topic.equals(strings[32]);
    }

    /**
     * Pings the broker and, at most once per sync interval, runs a sync.
     */
    static void ping(SelreRixService service, boolean force) {
        // When connected, a ping is sent at most once per 15 s unless forced. Each ping arms a 10
        // s ping timeout, which cancelPingTimeout removes.
        try {
            switch (service.currentState()) {
                case CONNECTED: {
                    if (!force && Math.abs(System.currentTimeMillis() - lastPingTime) < 15000L) {
                        return;
                    }
                    service.handler.removeMessages(PING_TIMEOUT_MSG);
                    service.handler.sendEmptyMessageDelayed(PING_TIMEOUT_MSG, 10000L);
                    service.mqttClient.ping(new PingCallback(service));
                    // lastSyncTime is loaded from preferences only while it is still 0 in memory.
                    if (lastSyncTime == 0L) {
                        lastSyncTime = PrefStore.getLong(service.getApplicationContext(), strings[2], 0L);
                    }
                    long now = System.currentTimeMillis();
                    // A sync runs when none is recorded or more than syncIntervalMillis has
                    // passed. Example: a sync 30 minutes ago gives 1800000 <= 3600000, so no sync
                    // runs.
                    if (lastSyncTime != 0L && Math.abs(now - lastSyncTime) <= syncIntervalMillis) {
                        break;
                    }
                    SyncManager.sync(service.getApplicationContext());
                    lastSyncTime = now;
                    PrefStore.putLong(service.getApplicationContext(), strings[2], now);
                    break;
                }
                case CONNECTING:
                    Logger.debug();
                    break;
                default:
                    // When disconnected or uninitialized, a worker is started instead of a ping.
                    service.ensureWorker();
                    break;
            }
        } catch (Exception e) {
            service.cancelPingTimeout();
            Logger.error();
        } finally {
            // Also runs after the early return for a too-recent ping.
            DeviceInfo.releaseWakeLock();
        }
    }

    /**
     * Drops the timed out request and notifies its listener.
     */
    static void handleTimeout(SelreRixService service, int what, Message message) {
        new StringBuilder(strings[34]).append(what).toString();
        Logger.debug();
        try {
            // The message must carry the boxed request id set by the timeout helpers. A message
            // with a null obj makes the unboxing throw, which is caught and logged.
            int requestId = (Integer) message.obj;
            service.removeActions(requestId);
            IMqttActionListener l = ListenerRegistry.get(requestId);
            if (l != null) {
                // Queued copies of the request are removed first, so it cannot be sent after its
                // listener has been told of the timeout.
                callbackExecutor.execute(new TimeoutNotifier(service, l));
            }
        } catch (Exception e) {
            new StringBuilder(strings[33]).append(what).toString();
            Logger.info();
        }
    }

    static void resumeAndDisconnect(SelreRixService service) {
        Logger.debug();
        // The pause is cleared first because disconnect returns at once while paused.
        service.setPaused(false);
        service.disconnect();
    }

    static void requestDisconnect(SelreRixService service) {
        Logger.debug();
        service.disconnect();
    }

    /**
     * Reads user name, password, client id and app key and stores the credentials.
     */
    static boolean importCredentials(SelreRixService service) {
        JSONObject json = DeviceInfo.readCredentials(service.getApplicationContext());
        // The JSON needs at least three keys. The user name and client id are overwritten even
        // when absent, but the password is replaced only when a secret is present.
        if (json != null && json.length() >= 3) {
            userName = json.optString("", null);
            String secret = json.optString("", null);
            if (secret != null) {
                password = secret.toCharArray();
            }
            clientId = json.optString("", null);
            appKey = json.optString("", null);
            // The app key is saved even when the credential record below is not written.
            if (!DeviceInfo.isBlank(appKey)) {
                DeviceInfo.saveAppKey(service.getApplicationContext(), appKey);
            }
            new StringBuilder(strings[13]).append(clientId).toString();
            Logger.debug();
            // The record is stored only when all three parts are non-blank, joined with
            // strings[11].
            if (!DeviceInfo.isBlank(userName) && !DeviceInfo.isBlank(secret) && !DeviceInfo.isBlank(clientId)) {
                PrefStore.putString(service.getApplicationContext(), strings[12],
                        userName + strings[11] + secret + strings[11] + clientId);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the client and starts connecting unless already connected.
     */
    static void connect(SelreRixService service, ConnectThread thread) {
        // Returns without taking connectLock when already connected.
        if (service.mqttClient != null && service.mqttClient.isConnected()) {
            return;
        }
        try {
            service.connectLock.lock();
            // On a good register result, serverUri is used. Otherwise the URI is strings[3] +
            // resolved ip + port, or the current serverUri if resolution fails. A saved URI
            // overrides either choice.
            if (service.refreshServerUri()) {
                if (!DeviceInfo.isBlank(savedServerUri)) {
                    serverUri = savedServerUri;
                }
                new StringBuilder(strings[23]).append(serverUri).toString();
                Logger.debug();
                // A new client is built on every call. MemoryPersistence keeps in-flight message
                // state only in memory.
                service.mqttClient = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            } else {
                String uri = serverUri;
                String ip = DeviceInfo.resolveHostTimed(strings[21]);
                if (!DeviceInfo.isBlank(ip)) {
                    uri = new StringBuilder().append(strings[3]).append(ip).append("").append(port).toString();
                    new StringBuilder(strings[22]).append(uri).toString();
                    Logger.debug();
                    statusCodes[4] = DeviceInfo.resolveMethod;
                    DeviceInfo.resolveMethod = 0;
                } else {
                    statusCodes[4] = 1;
                    DeviceInfo.resolveMethod = 0;
                }
                if (!DeviceInfo.isBlank(savedServerUri)) {
                    uri = savedServerUri;
                }
                new StringBuilder(strings[23]).append(uri).toString();
                Logger.debug();
                service.mqttClient = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
            }
            service.mqttClient.setCallback(new SelreRixCallback(service, service));
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(userName);
            options.setPassword(password);
            // The keep-alive is 60 s longer than the alarm period. A clean session of false asks
            // the broker to keep this client id's subscriptions across connections.
            options.setKeepAliveInterval(heartbeatSeconds + 60);
            options.setCleanSession(false);
            options.toString();
            Logger.trace();
            service.handler.removeMessages(CONNECT_TIMEOUT_MSG);
            // Armed before connect, so a connect that never calls back still times out.
            service.handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT_MSG, 10000L);
            service.mqttClient.connect(options, null, new ConnectCallback(service));
        } catch (Exception e) {
            // On failure the client is closed and the pause cleared, but no reconnect is scheduled
            // here.
            service.cancelConnectTimeout();
            Logger.error();
            service.closeClient();
            service.setPaused(false);
        } finally {
            service.connectLock.unlock();
        }
    }

    /**
     * Joins the items with the separator, or returns null when there are none.
     */
    static String join(SelreRixService service, Object[] items, String separator) {
        // Every item is followed by the separator, then the trailing one is cut off. Example:
        // ["a","b"] with "," gives "a,b," and then "a,b". Null items are written as "null", and
        // null or empty input returns null.
        StringBuilder builder = new StringBuilder();
        if (items != null && items.length != 0) {
            for (int i = 0; i < items.length; i++) {
                builder.append(items[i]).append(separator);
            }
            builder.delete(builder.length() - separator.length(), builder.length());
            return builder.toString();
        }
        return null;
    }
}
