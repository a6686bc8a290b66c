/*
 * Drives SelreRixService inside a Robolectric test as the Android system would. run() drains the
 * service intents queued on the shadow application, builds and creates the service on the first
 * one, hands each over as a start command and idles the main looper between them, then destroys
 * the service for each queued stop. await() repeats run() until a condition holds. fireAlarm()
 * sends the alarm and then runs the host so the service sees what it started. The controller is
 * the shared state: null means there is no live service, and service() then returns null.
 */
package io.selrerix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.selrerix.android.core.SelreRixReceiver;
import io.selrerix.android.core.SelreRixService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of Android's host that Robolectric leaves out: it runs every service intent the SDK starts or
 * stops through a ServiceController, idles the main looper, and fires the keep-alive alarm.
 */
public final class Host {
    private final Application app;
    /**
     * Set on the first started intent and cleared by destroy(), so after the service stops itself
     * the next intent builds a fresh instance.
     */
    private ServiceController<SelreRixService> controller;
    /**
     * Never reset, so start ids keep rising across rebuilt services: the first command gets 1, and
     * a service built after two commands gets 3.
     */
    private int startId;
    /** What the service's onCreate threw, if anything. */
    public RuntimeException createFailure;

    public Host(Application app) {
        this.app = app;
    }

    public SelreRixService service() {
        return controller == null ? null : controller.get();
    }

    /** Hands each pending service intent to SelreRixService and idles the main looper until none is left. */
    public void run() {
        ShadowApplication shadow = shadowOf(app);
        // Idling first runs work already posted to the main looper, and that work may queue the
        // very intents the loop reads next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(SelreRixService.class, intent);
                // A throwing onCreate is recorded rather than failing run(), and the controller
                // stays set, so start commands still reach the half-created service.
                try {
                    controller.create();
                } catch (RuntimeException e) {
                    createFailure = e;
                }
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // A stopSelf during the command ends this instance here, as Android would.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stop requests are handled only after every start; one that arrives with no live service
        // does nothing.
        while (shadow.getNextStoppedService() != null) {
            destroy();
        }
    }

    private void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }

    /** Runs the host until the condition holds or the seconds are up; says whether it holds. */
    public boolean await(Callable<Boolean> condition, double seconds) throws Exception {
        // The condition is checked after each run(), so even a zero timeout runs the host once;
        // 0.5 seconds puts the deadline 500,000,000 ns away.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            run();
            if (condition.call()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            // The pause gives the MQTT client's network threads time to work between polls.
            Thread.sleep(20);
        }
    }

    /** Fires the keep-alive alarm: the one the service set, or else the receiver's intent as the alarm sends it. */
    public String fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        String fired;
        if (alarm != null && alarm.operation != null) {
            alarm.operation.send();
            fired = "the scheduled alarm";
        } else {
            app.sendBroadcast(new Intent(app, SelreRixReceiver.class));
            fired = "no alarm was scheduled: the receiver's intent";
        }
        // The receiver only queues a service intent, so the host runs once more to deliver it
        // before returning.
        run();
        return fired;
    }
}
