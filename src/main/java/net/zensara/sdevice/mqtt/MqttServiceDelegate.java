package net.zensara.sdevice.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps one MQTT connection for the app. Connecting, publishing and closing run one after another
 * on a single background thread, in the order they were asked for, so a publish made right after
 * startService goes out once the connection is up. Every message received is broadcast on the main
 * thread with the action MESSAGE_RECEIVED and the extras EXTRA_TOPIC and EXTRA_PAYLOAD.
 */
public class MqttServiceDelegate {
	private static String TAG = "=====MqttServiceDelegate.class====";

	public static final String MESSAGE_RECEIVED = "com.qonect.services.mqtt.MSGRECVD";
	public static final String EXTRA_TOPIC = "topic";
	public static final String EXTRA_PAYLOAD = "payload";

	private static final int BROKER_PORT = 1883;

	/**
	 * One shared thread runs the tasks strictly in order. It is a daemon so it never keeps the
	 * process alive.
	 */
	private static final ExecutorService worker = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "mqtt-worker");
					thread.setDaemon(true);
					return thread;
				}
			});

	// Only touched on the worker thread.
	private static MqttClient client;

	/**
	 * Connects to tcp://<host of brokerUrl>:1883 with the given client id, user name and password
	 * and subscribes to the topics. An earlier connection is closed first.
	 */
	public static void startService(Context context, final String brokerUrl,
			final String userName, final String password, final String clientId,
			final String[] topics) {
		// The application context is kept because the callback outlives the caller.
		final Context appContext = context.getApplicationContext();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Closing first keeps at most one client. A second startService replaces the
				// first.
				closeClient();
				try {
					// brokerUrl must be an absolute URI with a host, since only its host is used.
					// Any port in it is replaced by 1883. password must not be null.
					String serverUri = "tcp://" + URI.create(brokerUrl).getHost()
							+ ":" + BROKER_PORT;
					MqttClient newClient = new MqttClient(serverUri, clientId,
							new MemoryPersistence());
					newClient.setCallback(new MessageCallback(appContext));
					MqttConnectOptions options = new MqttConnectOptions();
					options.setUserName(userName);
					options.setPassword(password.toCharArray());
					// Stored before connect, so a failed connect leaves a client that is not
					// connected. publish then drops messages, and the next close cleans it up.
					client = newClient;
					newClient.connect(options);
					newClient.subscribe(topics);
					Log.i(TAG, "connected to " + serverUri);
				} catch (MqttException e) {
					Log.e(TAG, "connect failed", e);
				}
			}
		});
	}

	/**
	 * Publishes payload to topic. Without a connection the message is dropped and logged.
	 */
	public static void publish(Context context, final String topic,
			final byte[] payload) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A publish queued right after startService runs only after the connect attempt
				// has finished.
				if (client == null || !client.isConnected()) {
					Log.e(TAG, "publish failed: not connected");
					return;
				}
				try {
					// QoS 0 and not retained, so a message is sent at most once.
					client.publish(topic, payload, 0, false);
				} catch (MqttException e) {
					Log.e(TAG, "publish failed", e);
				}
			}
		});
	}

	/**
	 * Disconnects and closes the connection.
	 */
	public static void stopService(Context context) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				closeClient();
			}
		});
	}

	private static void closeClient() {
		if (client == null) {
			return;
		}
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (MqttException e) {
			Log.e(TAG, "disconnect failed", e);
		}
		try {
			client.close();
		} catch (MqttException e) {
			Log.e(TAG, "close failed", e);
		}
		// Cleared even when disconnect or close failed.
		client = null;
	}

	private static class MessageCallback implements MqttCallback {
		private final Context context;

		MessageCallback(Context context) {
			this.context = context;
		}

		@Override
		public void connectionLost(Throwable cause) {
			// Only logged. The client stays set until the next startService or stopService.
			Log.e(TAG, "connection lost", cause);
		}

		@Override
		public void messageArrived(final String topic, final MqttMessage message) {
			final byte[] payload = message.getPayload();
			// The payload is taken on the client's thread, and the broadcast is sent from the main
			// thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(MESSAGE_RECEIVED);
					intent.putExtra(EXTRA_TOPIC, topic);
					intent.putExtra(EXTRA_PAYLOAD, payload);
					context.sendBroadcast(intent);
				}
			});
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	/**
	 * Receives the MESSAGE_RECEIVED broadcasts and hands each message to the registered handlers.
	 */
	public static class MessageReceiver extends BroadcastReceiver {
		private final List<MessageHandler> handlers = new ArrayList<MessageHandler>();

		public void registerHandler(MessageHandler handler) {
			handlers.add(handler);
		}

		public void unregisterHandler(MessageHandler handler) {
			handlers.remove(handler);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String topic = intent.getStringExtra(EXTRA_TOPIC);
			byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
			// Loops over a copy so a handler can register or unregister during delivery.
			for (MessageHandler handler : new ArrayList<MessageHandler>(handlers)) {
				handler.handleMessage(topic, payload);
			}
		}
	}

	public interface MessageHandler {
		void handleMessage(String topic, byte[] payload);
	}
}
