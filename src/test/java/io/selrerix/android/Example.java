/*
 * Drives the SDK as an app would under Robolectric. It registers for the SDK's broadcasts, sets a
 * broker and starts with an app key, then waits for a connection. It then fires the keep-alive
 * alarm and goes through ping, subscribe, publish, the alias calls, an invalid topic and stop.
 * Each step prints the service state after a fixed pause. Listeners record their last outcome
 * under the call's name, and a final table prints those outcomes.
 */
package io.selrerix.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.selrerix.android.core.ConnectionState;
import io.selrerix.android.core.ListenerRegistry;
import io.selrerix.android.core.SelreRixService;
import io.selrerix.android.manager.SelreRixManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the SDK as an app does, against the MQTT broker on 127.0.0.1 (port: -Dbroker.port, 1883 by default),
 * with {@link Host} doing the part of Android that Robolectric leaves out, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Keyed by call name. It is concurrent because listeners report from SDK threads while the
     * test thread reads and prints.
     */
    private final Map<String, String> results = new ConcurrentHashMap<String, String>();
    private Host host;

    private IMqttActionListener listener(final String call) {
        // Seeded first so that a call whose listener never fires still appears in the final table.
        results.put(call, "no listener call");
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                // ConnectedNotifier passes a null token, so the alias is printed only when a token
                // exists.
                report(call, "onSuccess" + (token == null ? "" : " alias=" + token.getAlias()));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                report(call, "onFailure " + exception);
            }
        };
    }

    private void report(String call, String result) {
        results.put(call, result);
        System.out.println("  listener of " + call + ": " + result);
    }

    private void step(String name, Runnable call) throws Exception {
        System.out.println(name);
        call.run();
        // The condition never holds, so await spends its whole 1.5 limit. This gives the service
        // time to handle the intent.
        host.await(() -> false, 1.5);
        SelreRixService service = host.service();
        // service() can be null when the service was never created.
        System.out.println("  state: " + (service == null ? "no service" : service.getConnectionState()));
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {SelreRixManager.MESSAGE_CONNECTED_ACTION,
                SelreRixManager.MESSAGE_DISCONNECTED_ACTION, SelreRixManager.MESSAGE_RECEIVED_ACTION,
                SelreRixManager.PRESENCE_RECEIVED_ACTION}) {
            filter.addAction(action);
        }
        // Adds the package name as an accepted category, so broadcasts tagged with it still match
        // the filter.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("  broadcast: action=\"" + intent.getAction() + "\" extras=" + intent.getExtras());
            }
        }, filter);
        // Set before start so that the first connection is reported to it.
        ListenerRegistry.connectListener = listener("connect");

        String broker = "tcp://127.0.0.1:" + System.getProperty("broker.port", "1883");
        step("setBroker " + broker + ", start with an app key", () -> {
            SelreRixManager.setBroker(app, broker);
            SelreRixManager.start(app, "some-app-key");
        });
        if (host.createFailure != null) {
            System.out.println("  the service's onCreate threw: " + host.createFailure);
        }
        // Waits up to 10 for CONNECTED. The test goes on either way, and the later steps show how
        // the SDK behaves without a connection.
        boolean connected = host.await(() -> host.service().getConnectionState() == ConnectionState.CONNECTED, 10);
        System.out.println("  state after waiting: " + host.service().getConnectionState()
                + (connected ? ", client id " + SelreRixService.getClientId(app) : ""));

        System.out.println("keep-alive alarm");
        System.out.println("  fired " + host.fireAlarm());
        step("ping", () -> SelreRixManager.ping(app));
        step("subscribe news, sport", () -> SelreRixManager.subscribe(app, new String[] {"news", "sport"}, listener("subscribe")));
        step("publish to news", () -> SelreRixManager.publish(app, "news", "hello", listener("publish")));
        // The answer comes through aliasListener rather than the request map.
        step("getAlias", () -> SelreRixManager.getAlias(app, listener("getAlias")));
        step("setAlias my-alias", () -> SelreRixManager.setAlias(app, "my-alias", listener("setAlias")));
        // Not a valid MQTT topic filter, because # must be the last level.
        step("subscribe an invalid topic", () -> SelreRixManager.subscribe(app, "bad/topic/#/x", listener("subscribe invalid")));
        step("stop", () -> SelreRixManager.stop(app));
        // stop clears the enabled flag before its intent is handled, so this already prints true.
        System.out.println("  isStopped: " + SelreRixManager.isStopped(app));

        System.out.println("results:");
        // Entries come out in the map's iteration order, not the order of the steps.
        for (Map.Entry<String, String> result : results.entrySet()) {
            System.out.println("  " + result.getKey() + ": " + result.getValue());
        }
    }
}
