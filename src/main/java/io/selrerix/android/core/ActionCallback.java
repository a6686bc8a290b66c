/*
 * Base of the completion listeners for subscribe, publish and unsubscribe actions. Either outcome
 * first has the service finish the action under its timeout message. It then takes the caller's
 * listener out of the registry by request id and reports to it on the service's callback executor.
 * Subclasses only choose which task reports a failure.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Ends an action with its timeout and hands the result to the listener kept under its request id.
 */
abstract class ActionCallback implements IMqttActionListener {
    final SelreRixService service;
    private final ServiceAction action;
    private final int timeoutMsg;

    ActionCallback(SelreRixService service, ServiceAction action, int timeoutMsg) {
        this.service = service;
        this.action = action;
        this.timeoutMsg = timeoutMsg;
    }

    abstract Runnable failureNotifier(IMqttActionListener listener, Throwable exception);

    private IMqttActionListener finish() {
        service.finishAction(timeoutMsg, action);
        // get removes the entry, so a listener hears about a request at most once. A request sent
        // without a listener was kept as -1 and finds nothing.
        return ListenerRegistry.get(action.requestId);
    }

    @Override
    public void onSuccess(final IMqttToken token) {
        final IMqttActionListener listener = finish();
        if (listener != null) {
            // The listener runs on the executor, not on the thread that delivered the MQTT result.
            SelreRixService.callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(token);
                }
            });
        }
    }

    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
        IMqttActionListener listener = finish();
        if (listener != null) {
            SelreRixService.callbackExecutor.execute(failureNotifier(listener, exception));
        }
    }
}
