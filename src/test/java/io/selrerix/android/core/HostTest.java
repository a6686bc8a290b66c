/*
 * Base for the Robolectric tests that run the SDK against a live broker. Before each test it takes
 * the test application, makes a new Host and resets the SDK's static fields. After each test it
 * closes the MQTT client of any service still alive. connect() and next() block the test thread by
 * polling the host, so service intents, main-looper work and listener callbacks all advance while
 * a test waits.
 */
package io.selrerix.android.core;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.selrerix.android.Host;
import io.selrerix.android.NetworkUtils;
import io.selrerix.android.manager.SelreRixManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the SDK as the example does, against mosquitto on 127.0.0.1 (-Dbroker.port, 1883 by default).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * The broker port is read once, when the class loads, from the broker.port system property.
     */
    static final String BROKER = "tcp://127.0.0.1:" + System.getProperty("broker.port", "1883");

    Application app;
    Host host;

    /** Records what a listener is told: "success" or the exception. */
    static final class Recorder implements IMqttActionListener {
        /**
         * A blocking queue, because results are added on the MQTT client's threads while the test
         * thread polls.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        @Override
        public void onSuccess(IMqttToken token) {
            results.add("success");
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            results.add(exception);
        }
    }

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // These fields are static, so without this reset one test's SDK state would carry into the
        // next.
        SelreRixService.enabled = true;
        SelreRixService.lastPingTime = 0;
        SelreRixService.clientId = "";
        SelreRixManager.AppKey = null;
        NetworkUtils.appKey = null;
        ListenerRegistry.connectListener = null;
        ListenerRegistry.aliasListener = null;
    }

    @After
    public void closeClient() throws Exception {
        // Only a service the Host still holds is covered; tests that build a service themselves
        // must close its client.
        if (host.service() != null && host.service().mqttClient != null) {
            host.service().mqttClient.close();
        }
    }

    /** setBroker and start, as an app does, until the service is connected. */
    SelreRixService connect() throws Exception {
        SelreRixManager.setBroker(app, BROKER);
        SelreRixManager.start(app, "some-app-key");
        // host.service() is already set when the lambda first runs, because await() calls run()
        // first and start has queued the intent that builds the service.
        assertTrue("connects to " + BROKER, host.await(
                () -> host.service().getConnectionState() == ConnectionState.CONNECTED, 10));
        return host.service();
    }

    Object next(Recorder recorder) throws Exception {
        // The result of await() is ignored: if nothing arrives within 10 s, poll returns null and
        // the caller's assertion fails on that null.
        host.await(() -> !recorder.results.isEmpty(), 10);
        return recorder.results.poll();
    }
}
