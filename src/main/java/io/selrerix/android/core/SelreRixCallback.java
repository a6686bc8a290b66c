/*
 * Handles the service's MQTT client events. When the connection drops, it stops the keep-alive,
 * closes the client and asks for a reconnect unless the service is STOPPED. A completed delivery
 * is only logged. An arriving message updates the service's last-message time and is decoded with
 * a charset from the string table. It is then routed by topic: one fixed topic answers a pending
 * alias request on the callback executor, topics with a set suffix are broadcast without that
 * suffix under one action, and every other topic is broadcast under another action.
 */
package io.selrerix.android.core;

import android.content.ContextWrapper;

import io.selrerix.android.device.DeviceInfo;
import io.selrerix.android.device.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;

public final class SelreRixCallback implements MqttCallback {
   private ContextWrapper context;
   final SelreRixService   service;
   /**
    * Filled once by the static block; the methods below refer to entries by position, so
    * reordering the array changes which text each message uses.
    */
   private static final String[] strings;

   static {
      strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
      };
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      int index = 0;
      while (index < chars.length) {
         int key;
         // The key repeats every five characters, so index 7 gives 7 % 5 = 2 and key 20. XOR with
         // the same key twice restores the character.
         switch (index % 5) {
            case 0:
               key = 117;
               break;
            case 1:
               key = 63;
               break;
            case 2:
               key = 20;
               break;
            case 3:
               key = 103;
               break;
            default:
               key = 62;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      return new String(chars).intern();
   }
   
   public SelreRixCallback(SelreRixService service, ContextWrapper context) {
      this.service = service;
      this.context = context;
   }

   @Override
   public final void connectionLost(Throwable cause) {
      (new StringBuilder(strings[0])).append(cause.getLocalizedMessage()).toString();
      Logger.warn();
      this.service.stopKeepAlive();
      this.service.closeClient();
      // Once the state is STOPPED, a lost connection stays closed instead of triggering another
      // connection attempt.
      if(this.service.getConnectionState() != ConnectionState.STOPPED) {
         SelreRixService.reconnect(this.service, strings[1]);
      }
   }

   @Override
   public final void deliveryComplete(IMqttDeliveryToken token) {
      (new StringBuilder(strings[9])).append(SelreRixService.join(this.service, token.getTopics(), "")).toString();
      Logger.debug();
   }

   @Override
   public final void messageArrived(String topic, MqttMessage message) throws Exception {
		// Set before the payload is decoded, so a message counts as traffic even if decoding with
		// the charset throws.
		SelreRixService.lastMessageTime = System.currentTimeMillis();
		String payload = new String(message.getPayload(), strings[7]);
		(new StringBuilder(strings[3])).append(topic).append(strings[6]).append(payload).toString();
		Logger.debug();
		
		if (!DeviceInfo.isBlank(topic) && topic.equals(strings[2])) {
			IMqttToken token = new MqttToken();
			token.setAlias(payload);

			// A reply on this topic means the pending heartbeat timeout message is no longer
			// needed, so it is removed from the handler before it fires.
			this.service.handler.removeMessages(SelreRixService.PUB_BEAT_TIMEOUT_MSG);

			try {
				IMqttActionListener listener = ListenerRegistry.aliasListener;
				if (listener != null) {
					// A blank alias reaches the listener as null rather than as an empty or
					// whitespace string.
					if (DeviceInfo.isBlank(token.getAlias())) {
						token.setAlias(null);
					}
					SelreRixService.callbackExecutor.execute(new AliasResultTask(this, listener, token));
				}

				// Cleared whether or not a listener was present, so each registered listener gets
				// at most one answer, and later replies with no listener registered are dropped.
				ListenerRegistry.aliasListener = null;
			} catch (Exception e) {
				Logger.error();
			}
		} else if (!DeviceInfo.isBlank(topic) && topic.endsWith(strings[5])) {
			// lastIndexOf cuts at the final occurrence, which is the suffix because endsWith
			// matched. For example, with a suffix "/p", "a/p/p" becomes "a/p".
			topic = topic.substring(0, topic.lastIndexOf(strings[5]));
			SelreRixService.broadcast(this.service.getApplicationContext(),
					strings[8], topic, payload);
		} else {
			SelreRixService.broadcast(this.service.getApplicationContext(),
					strings[4], topic, payload);
		}
   }
}
