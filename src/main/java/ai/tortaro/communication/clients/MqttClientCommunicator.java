/*
 * MQTT transport built on the Paho async client. start opens a TCP connection asynchronously. The
 * connect, disconnect and connection-lost callbacks drive state through setState, which lets the
 * owner replay subscriptions. Publishing and subscribing use QoS 0 with UTF-8 payloads, and topics
 * can have the robot id inserted by formatContext. Each message on a subscription is decoded and
 * passed to all three received overloads of its callback.
 */
package ai.tortaro.communication.clients;

import ai.tortaro.communication.CommunicationClient;
import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.exceptions.CommunicatorException;
import ai.tortaro.communication.interfaces.IClientCommunicatorCallback;
import ai.tortaro.communication.utils.ContextUtils;

import java.nio.charset.Charset;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientCommunicator extends ClientCommunicator {

	private static final String CHARSET = "UTF-8";

	public static final int QOS_AT_MOST_ONCE = 0;
	public static final int QOS_AT_LEAST_ONCE = 1;
	public static final int QOS_EXACTLY_ONCE = 2;

	/**
	 * Random per instance, so every communicator connects with its own MQTT client id.
	 */
	private UUID clientId;
	private MqttAsyncClient mqttClient;
	private MqttConnectOptions mqttOptions;

	//for debug purpose
	public static boolean debug = false;

	public MqttClientCommunicator() {
		this(null);
	}

	public MqttClientCommunicator(ClientConfig config) {
		clientId = UUID.randomUUID();
		mqttOptions = new MqttConnectOptions();
		// With a clean session and no automatic reconnect, the broker keeps no subscriptions after
		// a drop and Paho does not reconnect by itself, so reconnecting needs a new start.
		mqttOptions.setCleanSession(true);
		mqttOptions.setAutomaticReconnect(false);

		// CommunicationClient replaces this default afterwards through setConfig.
		if (config == null) {
			this.config = ClientConfig.mqttDefaultConfig();
		} else {
			this.config = config;
		}
	}

	@Override
	public void start() throws CommunicatorException {
		// Runs before the guard, so the robot id is also resolved on a repeated start.
		super.start();

		// Already active or connecting: a second start does nothing.
		if (state == STATE_ACTIVE || state == STATE_STARTING) {
			return;
		}

		setState(STATE_STARTING);
		try {
			String uri = "tcp://"+ config.getServerAddress() +":"+ config.getServerPort();

			mqttClient = new MqttAsyncClient(uri, clientId.toString(), new MemoryPersistence());
			// connect returns at once, and state stays STARTING until connectCallback reports
			// success or failure.
			mqttClient.connect(mqttOptions, null, connectCallback);
			mqttClient.setCallback(mqttCallback);

		} catch (MqttException e) {
			// A synchronous failure resets state to INACTIVE, so a later start is not blocked by
			// the guard.
			setState(STATE_INACTIVE);
			throw new CommunicatorException(CommunicationClient.COMMUNICATION_MQTT, "Error connecting the Mqtt Client.", e);
		}
	}

	@Override
	public void stop() throws CommunicatorException {
		if (state == STATE_INACTIVE || state == STATE_STOPPING) {
			return;
		}

		setState(STATE_STOPPING);
		if (mqttClient != null && mqttClient.isConnected()) {
			try {
				// Drops every subscription through the '#' wildcard before the asynchronous
				// disconnect.
				mqttClient.unsubscribe("#");
				mqttClient.disconnect(null, disconnectCallback);

			} catch (MqttException e) {
				setState(STATE_INACTIVE);
				throw new CommunicatorException(CommunicationClient.COMMUNICATION_MQTT, "Error disconnecting the Mqtt Client.", e);
			}
		}
		// Set without waiting for the disconnect, so disconnectCallback later sets INACTIVE again
		// and listeners are notified twice.
		setState(STATE_INACTIVE);
	}

	/**
	 * The two-argument form does not add the robot id, unlike subscribe and unsubscribe, which add
	 * it by default.
	 */
	@Override
	public boolean publish(String context, String data) throws CommunicatorException {
		return publish(context, data, false);
	}

	@Override
	public boolean publish(String context, String data, boolean automaticallyAddRobotUid) throws CommunicatorException {
		// Returns false instead of throwing when not connected, e.g. while STARTING.
		if (state != STATE_ACTIVE) {
			return false;
		}

		//add robot id to context
		if (automaticallyAddRobotUid) {
			context = formatContext(context, true);
		}

		//print
		if (debug) {
			System.out.println("Mqtt:publishing to context '" + context + "'");
		}

        try {
            MqttMessage message = new MqttMessage(data.getBytes(Charset.forName(CHARSET)));
            // QoS 0 gives no delivery confirmation, so true only means the message was handed to
            // the client.
            message.setQos(QOS_AT_MOST_ONCE);
            mqttClient.publish(context, message);

            return true;

        } catch (MqttException e) {
            throw new CommunicatorException(CommunicationClient.COMMUNICATION_MQTT,
                    String.format("It was not possible to publish data at context '%s'.", context), e);
        }
    }

	@Override
	public String request(String context, String data) {
		throw new UnsupportedOperationException("The method has not been implemented");
	}

	@Override
	public void subscribe(String context, IClientCommunicatorCallback callback) throws CommunicatorException {
		subscribe(context, callback, true);
	}

	@Override
	public void subscribe(String context, IClientCommunicatorCallback callback, boolean automaticallyAddRobotUid) throws CommunicatorException {
		try {
			// Thrown inside the try but not an MqttException, so it reaches the caller unwrapped.
			if (callback == null) {
				throw new IllegalArgumentException("The callback argument can't be null");
			}

			//add robot id to context
			if (automaticallyAddRobotUid) {
				// Uses forPublish=false, so without a robot id the topic is left as it is or gets
				// the '+' wildcard.
				context = formatContext(context, false);
			}

			//print
			if (debug) {
				System.out.println("Mqtt:subscribing to context '" + context + "'");
			}

			mqttClient.subscribe(context, QOS_AT_MOST_ONCE, new IMqttMessageListener() {
				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					try {
						String content = new String(message.getPayload(), Charset.forName(CHARSET));
						// The robot id is taken from the actual topic, so with a '+' subscription
						// each message reports the id found in its own topic.
						String robotId = ContextUtils.getRobotId(topic);

						callback.received(topic, content);
						callback.received(topic, content, robotId);
						callback.received(topic, content, robotId, config.getId());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (MqttException e) {
			throw new CommunicatorException(CommunicationClient.COMMUNICATION_MQTT, String.format("It was not possible to subscribe at context '%s'.", context), e);
		}
	}

	@Override
	public void unsubscribe(String context) throws CommunicatorException {
		unsubscribe(context, true);
	}

	/**
	 * Must use the same flag as the matching subscribe, because the formatted topic has to equal
	 * the subscribed one.
	 */
	@Override
	public void unsubscribe(String context, boolean automaticallyAddRobotUid) throws CommunicatorException {
		try {
			//add robot id to context
			if (automaticallyAddRobotUid) {
				context = formatContext(context, false);
			}
			mqttClient.unsubscribe(context);

		} catch (MqttException e) {
			throw new CommunicatorException(CommunicationClient.COMMUNICATION_MQTT, String.format("It was not possible to unsubscribe the context '%s'.", context), e);
		}
	}

	private IMqttActionListener connectCallback = new IMqttActionListener() {
		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			setState(STATE_ACTIVE);
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			setState(STATE_INACTIVE, exception);
		}
	};

	private IMqttActionListener disconnectCallback = new IMqttActionListener() {
		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			setState(STATE_INACTIVE);
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			setState(STATE_INACTIVE, exception);
		}
	};

	private MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {

		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {

		}

		@Override
		public void connectionLost(Throwable cause) {
			setState(STATE_INACTIVE, cause);
		}

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			setState(STATE_ACTIVE);
		}
	};
}
