/*
 * Tests each public call of SelreRixManager as an app would make it. Most tests inspect only the
 * service intents the calls queue on the shadow application, reading the intent's single int extra
 * and looking up the listener in ListenerRegistry under that id. Others run the service through
 * the Host against the broker and wait for listener results or broadcasts. The intents are checked
 * in the order the calls queued them, and a test ends by showing that nothing more was queued.
 */
package io.selrerix.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import io.selrerix.android.manager.SelreRixManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/**
 * The SDK's calls, each through SelreRixManager as an app calls it. Every hidden constant is blank, so every
 * intent action and extra key is "": the intent's one extra is the last value written.
 */
public class SelreRixManagerTest extends HostTest {

    /**
     * getNextStartedService removes the intent, so each call checks the next one in queue order,
     * and the peek calls at the ends of tests see only what is left.
     */
    private Intent nextServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("an intent for the service", intent);
        assertEquals(SelreRixService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The receiver matches only the connected action carrying the package name as a category; the
     * returned list fills as the host idles the main looper.
     */
    private List<Intent> broadcasts() {
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(SelreRixManager.MESSAGE_CONNECTED_ACTION);
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void startNeedsAnAppKeyThenConnectsAndReportsIt() throws Exception {
        SelreRixManager.start(app);
        // peek leaves the queue unchanged, so a null here means start without an app key queued
        // nothing at all.
        assertNull("no app key, no start", shadowOf(app).peekNextStartedService());

        List<Intent> received = broadcasts();
        Recorder connected = new Recorder();
        // Set before connecting so the service's connect success reaches this recorder.
        ListenerRegistry.connectListener = connected;
        SelreRixService service = connect();
        assertEquals("success", next(connected));
        assertTrue(host.await(() -> !received.isEmpty(), 5));
        // onCreate sets the keep-alive alarm through getSystemService(""), which is null
        assertTrue(host.createFailure instanceof NullPointerException);
        assertEquals(ConnectionState.CONNECTED, service.getConnectionState());
    }

    @Test
    public void setBrokerDecidesWhereTheServiceConnects() throws Exception {
        // Port 1 refuses the connection. Requiring mqttClient as well means DISCONNECTED is only
        // accepted after a connect attempt has failed.
        SelreRixManager.setBroker(app, "tcp://127.0.0.1:1");
        SelreRixManager.start(app, "some-app-key");
        assertTrue(host.await(() -> host.service().mqttClient != null
                && host.service().getConnectionState() == ConnectionState.DISCONNECTED, 10));
    }

    @Test
    public void stopAndResume() throws Exception {
        SelreRixService service = connect();
        ComponentName receiver = new ComponentName(app, SelreRixReceiver.class);
        SelreRixManager.stop(app);
        assertTrue(SelreRixManager.isStopped(app));
        assertEquals(ConnectionState.STOPPED, service.getConnectionState());
        // Stopping also disables the alarm receiver component, so the alarm cannot start the
        // service again while stopped.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        // Takes the intent that stop queued, so the host.run below delivers only what resume
        // queues.
        nextServiceIntent();

        SelreRixManager.resume(app);
        assertFalse(SelreRixManager.isStopped(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        host.run();
        assertEquals(ConnectionState.CONNECTED, service.getConnectionState());
    }

    @Test
    public void pingReachesTheBroker() throws Exception {
        connect();
        // Reset after connect() so that the await below can only succeed on an answer to this
        // ping.
        SelreRixService.lastPingTime = 0;
        SelreRixManager.ping(app);
        assertTrue("the broker answered the ping", host.await(() -> SelreRixService.lastPingTime > 0, 10));
    }

    @Test
    public void topicCallsSendTheServiceTheirIntent() throws Exception {
        Recorder listener = new Recorder();
        SelreRixManager.subscribe(app, "", listener);
        assertEquals("the qos is written last", 1, nextServiceIntent().getExtras().getInt(""));
        SelreRixManager.unsubscribe(app, new String[] {"", ""}, listener);
        assertEquals(1, nextServiceIntent().getExtras().getInt(""));
        SelreRixManager.publish(app, "", "hello", listener);
        int requestId = nextServiceIntent().getExtras().getInt("");
        // The intent carries only an int; ListenerRegistry maps it back to the listener object,
        // which this assertion checks is the same one.
        assertSame("the request id is written last and keeps the listener", listener, ListenerRegistry.get(requestId));
    }

    @Test
    public void aliasPresenceAndReportCalls() throws Exception {
        Recorder aliasListener = new Recorder();
        SelreRixManager.setAlias(app, "", aliasListener);
        // setAlias keeps its listener twice: as aliasListener and under the request id its intent
        // carries.
        assertSame(aliasListener, ListenerRegistry.aliasListener);
        assertSame(aliasListener, ListenerRegistry.get(nextServiceIntent().getExtras().getInt("")));

        Recorder presence = new Recorder();
        SelreRixManager.subscribePresence(app, "", presence);
        assertSame(presence, ListenerRegistry.get(nextServiceIntent().getExtras().getInt("")));

        Recorder getAlias = new Recorder();
        SelreRixManager.getAlias(app, getAlias);
        assertSame(getAlias, ListenerRegistry.aliasListener);
        // getAlias keeps its listener only as aliasListener; its intent holds -1, so there is no
        // registry entry to look up.
        assertEquals("the beat carries no request id", -1, nextServiceIntent().getExtras().getInt(""));

        SelreRixManager.report(app, "", "crash");
        assertEquals(-1, nextServiceIntent().getExtras().getInt(""));
        SelreRixManager.report(app, "key", "crash");
        // The intent from the previous call was taken at 318's line above, so a null peek shows
        // that this call queued nothing.
        assertNull("an invalid key sends nothing", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aMessageArrivesButItsCharsetIsBlank() throws Exception {
        SelreRixService service = connect();
        Recorder subscribed = new Recorder();
        // split on the blank separator, "sdk/in" subscribes to "s", "d", "k", "/", "i" and "n"
        service.dispatchOrQueue(new ServiceAction(1, "sdk/in", null, 1, null, ListenerRegistry.keep(subscribed)));
        assertEquals("success", next(subscribed));

        // A second client with its own id publishes to "s", one of the topics the service now
        // holds.
        MqttAsyncClient sender = new MqttAsyncClient(BROKER, "sender", new MemoryPersistence());
        Recorder sent = new Recorder();
        sender.connect(new MqttConnectOptions(), null, sent);
        assertEquals("success", next(sent));
        // Taken before publishing so the later check shows that the service recorded the message's
        // arrival before its decoding failed.
        long before = System.currentTimeMillis();
        sender.publish("s", "hello".getBytes("UTF-8"), 1, false, null, null);
        // new String(payload, "") throws in messageArrived, which drops the connection
        assertTrue(host.await(() -> service.getConnectionState() == ConnectionState.DISCONNECTED, 10));
        assertTrue(SelreRixService.lastMessageTime >= before);
        sender.close();

        // a clean session drops the unacknowledged message, which the broker would send the next client "p"
        MqttAsyncClient cleaner = new MqttAsyncClient(BROKER, SelreRixService.getClientId(app), new MemoryPersistence());
        // The sent recorder is reused; its earlier result has already been polled, so next waits
        // for this connect.
        cleaner.connect(new MqttConnectOptions(), null, sent);
        assertEquals("success", next(sent));
        cleaner.disconnect(0);
    }

    @Test
    public void theAlarmWakesTheServiceUnlessStopped() throws Exception {
        app.sendBroadcast(new Intent(app, SelreRixReceiver.class));
        // The broadcast is delivered through the main looper, so it must idle before the
        // receiver's service intent is queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A receiver-started intent carries no extras, unlike every manager call above.
        assertTrue(nextServiceIntent().getExtras().isEmpty());

        SelreRixService.enabled = false;
        app.sendBroadcast(new Intent(app, SelreRixReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With enabled false the receiver starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void invalidArgumentsEndInOnFailure() throws Exception {
        assertTrue(SelreRixManager.isValidTopic(""));
        assertFalse(SelreRixManager.isValidTopic("news"));
        assertFalse(SelreRixManager.isValidTopic((String) null));
        assertTrue(SelreRixManager.isValidTopic(new String[] {"", ""}));
        assertFalse(SelreRixManager.isValidTopic(new String[101]));
        // An array fails if any entry fails, as the one bad entry here shows.
        assertFalse(SelreRixManager.isValidTopic(new String[] {"", "news"}));

        Recorder listener = new Recorder();
        SelreRixManager.subscribe(app, "news", listener);
        SelreRixManager.subscribe(app, new String[] {"news"}, listener);
        SelreRixManager.unsubscribe(app, "news", listener);
        SelreRixManager.unsubscribe(app, new String[] {"news"}, listener);
        SelreRixManager.publish(app, "news", "hello", listener);
        SelreRixManager.publishToAlias(app, "bob", "hello", listener);
        SelreRixManager.setAlias(app, "bob", listener);
        SelreRixManager.getAliasList(app, "bob", listener);
        SelreRixManager.getState(app, "bob", listener);
        SelreRixManager.subscribePresence(app, "bob", listener);
        SelreRixManager.unsubscribePresence(app, "bob", listener);
        // Eleven calls above, so eleven failures: each one reports IllegalArgumentException to the
        // same listener, and next runs the host in case a report is posted.
        for (int i = 0; i < 11; i++) {
            assertTrue(next(listener) instanceof IllegalArgumentException);
        }
        // None of the invalid calls reached the service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
