/*
 * Tests SelreRixService directly, without the manager. Each test builds a service with enabled
 * false so onCreate does not connect, then points it at the broker and drives it through
 * dispatchOrQueue, flushPendingActions, disconnect, loadCredentials or ConnectCallback. The Host
 * is used only to wait, run the main looper and deliver results. Timeouts are driven by advancing
 * Robolectric's main-looper clock, not by waiting in real time.
 */
package io.selrerix.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import io.selrerix.android.device.PrefStore;
import io.selrerix.android.manager.SelreRixManager;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The service's rules: actions by connection state, timeouts, credentials.
 */
public class SelreRixServiceTest extends HostTest {

    /** A service created while the SDK is stopped: onCreate returns before it reads the broker and connects. */
    private SelreRixService idleService() {
        SelreRixManager.setBroker(app, BROKER);
        SelreRixService.enabled = false;
        // Built outside the Host, so host.service() stays null and the After hook does not close
        // this service's client; the tests below close it themselves.
        SelreRixService service = Robolectric.buildService(SelreRixService.class).create().get();
        SelreRixService.enabled = true;
        // Set by hand because onCreate returned before reading it; the service connects to this
        // URI once an action needs a connection.
        SelreRixService.savedServerUri = BROKER;
        return service;
    }

    @Test
    public void actionsWaitForTheConnectionThenRun() throws Exception {
        SelreRixService service = idleService();
        assertEquals(ConnectionState.UNINITIALIZED, service.getConnectionState());
        Recorder subscribed = new Recorder();
        ServiceAction subscribe = new ServiceAction(1, "rules", null, 1, null, ListenerRegistry.keep(subscribed));
        service.dispatchOrQueue(subscribe);
        // Checked at once, before next runs the host: while the service is not connected,
        // dispatchOrQueue queues the action rather than running it.
        assertTrue("queued until connected", service.pendingActions.contains(subscribe));
        assertEquals("success", next(subscribed));
        assertTrue(service.pendingActions.isEmpty());
        assertEquals(ConnectionState.CONNECTED, service.getConnectionState());

        Recorder unsubscribed = new Recorder();
        service.dispatchOrQueue(new ServiceAction(3, "rules", null, 1, null, ListenerRegistry.keep(unsubscribed)));
        assertEquals("success", next(unsubscribed));

        Recorder published = new Recorder();
        int requestId = ListenerRegistry.keep(published);
        service.dispatchOrQueue(new ServiceAction(2, "rules", "hello", 1, null, requestId));
        assertTrue("the payload's charset is blank", next(published) instanceof UnsupportedEncodingException);
        // hasMessages matches both the message code and the object, so only this request's timeout
        // is checked.
        assertFalse("its timeout is cancelled", service.handler.hasMessages(SelreRixService.PUB_TIMEOUT_MSG, requestId));
        service.mqttClient.close();
    }

    @Test
    public void anUnansweredAliasRequestTimesOutOnce() throws Exception {
        SelreRixService service = idleService();
        Recorder listener = new Recorder();
        int requestId = ListenerRegistry.keep(listener);
        ServiceAction alias = new ServiceAction(4, "bob", null, 0, null, requestId);
        // code is set on the action itself, so this request is handled as a set-alias request.
        alias.code = ListenerRegistry.SET_ALIAS;
        service.dispatchOrQueue(alias);
        assertTrue(host.await(() -> service.getConnectionState() == ConnectionState.CONNECTED, 10));
        // Runs the host for half a second with no condition; the listener is still empty, so the
        // broker sent no reply to the alias request.
        host.await(() -> false, 0.5);
        assertTrue(listener.results.isEmpty());

        // Advancing the looper clock 30 s fires the pending timeout at once, without a real
        // 30-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(next(listener) instanceof TimeoutException);
        assertNull("forgotten once told", ListenerRegistry.get(requestId));
        // Another 30 s, then a real-time wait for any delivery, shows the timeout does not fire a
        // second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.await(() -> false, 0.2);
        assertTrue("told once", listener.results.isEmpty());
        service.mqttClient.close();
    }

    @Test
    public void flushingWhileDisconnectedKeepsTheActionsAndReturns() throws Exception {
        SelreRixService service = idleService();
        // Port 1 refuses, so any connect attempt made by the flush fails.
        SelreRixService.savedServerUri = "tcp://127.0.0.1:1";
        ServiceAction subscribe = new ServiceAction(1, "rules", null, 1, null, -1);
        service.pendingActions.add(subscribe);
        // Run on a daemon thread joined for at most 5 s, so a flush that hangs fails the assertion
        // below instead of blocking the test run.
        Thread flush = new Thread(() -> SelreRixService.flushPendingActions(service));
        flush.setDaemon(true);
        flush.start();
        flush.join(5000);
        assertFalse("returns", flush.isAlive());
        assertTrue("still queued", service.pendingActions.contains(subscribe));
    }

    @Test
    public void aDisconnectWhileAnotherHoldsTheLockReturnsAndReleasesTheWakeLock() throws Exception {
        SelreRixService service = idleService();
        PowerManager.WakeLock wakeLock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        wakeLock.acquire();
        WakeLockManager.getInstance().setWakeLock(wakeLock);
        // The holder thread takes stateLock and ends without releasing it, so the lock stays held
        // by another thread while disconnect runs.
        Thread holder = new Thread(service.stateLock::lock);
        holder.start();
        holder.join();
        service.disconnect();
        // The wake lock must be released even though disconnect could not take the lock.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void credentialsComeFromTheStoreAndARefusalClearsThem() throws Exception {
        SelreRixService service = idleService();
        PrefStore.putString(app, "", "ab");
        assertFalse("fewer than three parts", SelreRixService.loadCredentials(app));
        // the blank separator splits the stored value into its characters
        PrefStore.putString(app, "", "uvw");
        // With "uvw", the last part becomes the client id and the first part the user name.
        assertEquals("w", SelreRixService.getClientId(app));
        assertEquals("u", SelreRixService.userName);

        SelreRixService.enabled = false;
        new ConnectCallback(service).onFailure(null, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
        // A lost connection leaves the stored credentials in place.
        assertTrue("kept after other failures", SelreRixService.loadCredentials(app));
        new ConnectCallback(service).onFailure(null, new MqttException(MqttException.REASON_CODE_FAILED_AUTHENTICATION));
        // REASON_CODE_FAILED_AUTHENTICATION removes them, so the next load finds fewer than three
        // parts.
        assertFalse("cleared when the server refuses them", SelreRixService.loadCredentials(app));
    }
}
