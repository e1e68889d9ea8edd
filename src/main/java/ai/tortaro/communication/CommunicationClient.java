/*
 * Keeps one MQTT communicator per configured client id and fans publishes, broadcasts and
 * subscriptions out to them. A null config is replaced by the one loaded from ConfigManager.
 * Subscriptions are stored in a registry before they are sent, and the shared stateListener
 * replays that registry onto each communicator that reports STATE_ACTIVE. This means callers may
 * subscribe before or after start(). State changes are forwarded to the optional
 * ICommunicationClientCallback.
 */
package ai.tortaro.communication;

import ai.tortaro.communication.clients.MqttClientCommunicator;
import ai.tortaro.communication.config.ConfigManager;
import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.config.models.CommunicationClientConfig;
import ai.tortaro.communication.exceptions.CommunicatorException;
import ai.tortaro.communication.interfaces.IClientCommunicator;
import ai.tortaro.communication.interfaces.IClientCommunicatorCallback;
import ai.tortaro.communication.interfaces.ICommunicationClientCallback;
import ai.tortaro.communication.interfaces.IStateListener;
import ai.tortaro.communication.routines.CommunicatorRestartRoutine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CommunicationClient {
    public static final String COMMUNICATION_MQTT = "mqtt";
    public static final String COMMUNICATION_SOCKET = "socket";
    public static final String COMMUNICATION_BLUETOOTH = "bluetooth";

    private CommunicationClientConfig config;
    private ICommunicationClientCallback listener;
    private HashMap<String, IClientCommunicator> communicators;
    private HashMap<String, CommunicatorRestartRoutine> restartRoutines;
    /**
     * Subscriptions keyed by context. A later subscribe to the same context replaces the earlier
     * callback, and stateListener replays every entry onto a communicator each time it turns
     * active.
     */
    private HashMap<String, IClientCommunicatorCallback> subscriptions;
    /**
     * Per-context robot-id flag kept beside subscriptions, so the replay and unsubscribe use the
     * same topic form as the original subscribe.
     */
    private HashMap<String, Boolean> subscriptionsAddRobotUid;

    //for debug purpose
    public static boolean debug = false;

    public CommunicationClient() throws IOException {
        this(null, null);
    }

    public CommunicationClient(CommunicationClientConfig config) throws IOException {
        this(config, null);
    }

    public CommunicationClient(ICommunicationClientCallback listener) throws IOException {
        this(null, listener);
    }

    /**
     * Each ClientConfig gets its own MqttClientCommunicator whatever its communication type,
     * registered under its id. Two configs with the same id leave only the later one in the map. A
     * restart routine is created only when auto-restart is enabled. An IOException from loading
     * the default config propagates.
     */
    public CommunicationClient(CommunicationClientConfig config, ICommunicationClientCallback listener) throws IOException {
        this.listener = listener;
        if (config == null) {
            this.config = ConfigManager.loadClientConfig();
        } else {
            this.config = config;
        }

        communicators = new HashMap<>();
        restartRoutines = new HashMap<>();
        subscriptions = new HashMap<>();
        subscriptionsAddRobotUid = new HashMap<>();

        for (ClientConfig clientConfig : this.config.getClients()) {
            IClientCommunicator communicator = new MqttClientCommunicator();
            communicator.setConfig(clientConfig);
            // stateListener is already set at this point because instance field initializers run
            // before the constructor body.
            communicator.addStateListener(stateListener);

            communicators.put(clientConfig.getId(), communicator);
            if (clientConfig.isAutoRestart()) {
                restartRoutines.put(clientConfig.getId(), new CommunicatorRestartRoutine(communicator, clientConfig.getRestartTime()));
            }
        }
    }

    /**
     * Iterates in HashMap order, not config order. Each restart routine starts only after its
     * communicator's start returns, and an exception from one communicator ends the loop, leaving
     * the remaining ones unstarted.
     */
    public void start() throws CommunicatorException {
        for (String key : communicators.keySet()) {
            IClientCommunicator communicator = communicators.get(key);
            communicator.start();

            if (restartRoutines.containsKey(key)) {
                restartRoutines.get(key).start();
            }
        }
    }

    /**
     * Reverses the per-client order of start: the restart routine is stopped before its
     * communicator.
     */
    public void stop() throws CommunicatorException {
        for (String key : communicators.keySet()) {
            if (restartRoutines.containsKey(key)) {
                restartRoutines.get(key).stop();
            }

            IClientCommunicator communicator = communicators.get(key);
            communicator.stop();
        }
    }

    public boolean publish(String context, String data, boolean automaticallyAddRobotUid) throws CommunicatorException {
        return publish(context, data, automaticallyAddRobotUid, config.getPublishConfig().getDefaultCommunicator());
    }

    public boolean publish(String context, String data) throws CommunicatorException {
        return publish(context, data, true, config.getPublishConfig().getDefaultCommunicator());
    }

    /**
     * An unknown client id raises CommunicatorException, while the three-argument overload below
     * returns false in the same case. A call with a single client id string resolves to this
     * fixed-arity method rather than the varargs one, because Java prefers fixed arity.
     */
    public boolean publish(String context, String data, boolean automaticallyAddRobotUid, String clientId) throws CommunicatorException {
        IClientCommunicator communicator = communicators.get(clientId);
        if (communicator == null) {
            throw new CommunicatorException("could not find communicator with client id '" + clientId + "'");
        }
        return communicator.publish(context, data, automaticallyAddRobotUid);
    }

    /**
     * Always adds the robot id. An unknown client id yields false instead of an exception.
     */
    public boolean publish(String context, String data, String clientId) throws CommunicatorException {
        IClientCommunicator communicator = communicators.get(clientId);
        if (communicator == null) {
            return false;
        }

        return communicator.publish(context, data, true);
    }

    /**
     * Unknown ids are skipped without affecting the result. publish is evaluated before &&
     * allSent, so every listed communicator is tried even after a failure; e.g. ids a and b with a
     * returning false give false, and b is still sent. With no ids the result is true.
     */
    public boolean publish(String context, String data, boolean automaticallyAddRobotUid, String... clients) throws CommunicatorException {
        boolean allSent = true;
        for (String clientId : clients) {
            IClientCommunicator communicator = communicators.get(clientId);
            if (communicator != null) {
                allSent = communicator.publish(context, data, automaticallyAddRobotUid) && allSent;
            }
        }

        return allSent;
    }

    /**
     * Uses the two-argument publish, which on MqttClientCommunicator sends the context without a
     * robot id. A communicator that is not active makes the result false, but the others still
     * publish.
     */
    public boolean broadcast(String context, String data) throws CommunicatorException {
        boolean allSent = true;
        for (IClientCommunicator communicator : communicators.values()) {
            allSent = communicator.publish(context, data) && allSent;
        }

        return allSent;
    }

    public void subscribe(String context, IClientCommunicatorCallback callback) throws CommunicatorException {
        subscribe(context, callback, true);
    }

    /**
     * Stores the subscription first, so communicators that are not active yet receive it later
     * from stateListener when they turn active. Only the ones already active are subscribed now.
     */
    public void subscribe(String context, IClientCommunicatorCallback callback, boolean automaticallyAddRobotUid) throws CommunicatorException {
        subscriptions.put(context, callback);
        subscriptionsAddRobotUid.put(context, automaticallyAddRobotUid);

        for (IClientCommunicator communicator : communicators.values()) {
            if (communicator.getState() == IClientCommunicator.STATE_ACTIVE) {
                communicator.subscribe(context, callback, automaticallyAddRobotUid);
            }
        }
    }

    public void unsubscribe(String context) throws CommunicatorException {
        subscriptions.remove(context);
        // A context never subscribed here has no stored flag and is unsubscribed with the robot id
        // added, matching subscribe's default.
        Boolean automaticallyAddRobotUid = subscriptionsAddRobotUid.remove(context);
        for (IClientCommunicator communicator : communicators.values()) {
            if (communicator.getState() == IClientCommunicator.STATE_ACTIVE) {
                communicator.unsubscribe(context, automaticallyAddRobotUid == null || automaticallyAddRobotUid);
            }
        }
    }

    public CommunicationClientConfig getConfig() {
        return config;
    }

    public byte getCommunicatorState() {
        return getCommunicatorState(config.getPublishConfig().getDefaultCommunicator());
    }

    /**
     * An unknown client id returns 0 rather than a state read from any communicator.
     */
    public byte getCommunicatorState(String clientId) {
        IClientCommunicator communicator = communicators.get(clientId);
        if (communicator == null) {
            return 0;
        }
        return communicator.getState();
    }

    /**
     * True only when at least one communicator exists and every one reports STATE_ACTIVE.
     */
    public boolean isReady() {
        if (communicators.isEmpty()) {
            return false;
        }

        for (IClientCommunicator communicator : communicators.values()) {
            if (communicator.getState() != IClientCommunicator.STATE_ACTIVE) {
                return false;
            }
        }

        return true;
    }

    public String getRobotId(String clientId) {
        IClientCommunicator communicator = communicators.get(clientId);
        if (communicator == null) {
            return null;
        }
        return communicator.getRobotId();
    }

    public void setRobotId(String clientId, String robotId) {
        IClientCommunicator communicator = communicators.get(clientId);
        if (communicator != null) {
            communicator.setRobotId(robotId);
        }
    }

    public void setRobotIdForAllCommunicators(String robotId) {
        for (IClientCommunicator communicator : communicators.values()) {
            communicator.setRobotId(robotId);
        }
    }

    public void setListener(ICommunicationClientCallback listener) {
        this.listener = listener;
    }

    /**
     * Shared by all communicators. It notifies the client listener through both callback
     * overloads, then replays the stored subscriptions onto the communicator that turned active,
     * so subscriptions survive starts and reconnects. A failing replay is printed and the
     * remaining entries are still tried.
     */
    private IStateListener stateListener = new IStateListener() {
        @Override
        public void onStateChanged(byte state, String clientId, String communicationType, Throwable exception) {
            if (listener != null) {
                listener.onCommunicatorStateChanged(clientId, state);
                listener.onCommunicatorStateChanged(clientId, state, exception);
            }

            // on connect, restore the known subscriptions
            if (state == IClientCommunicator.STATE_ACTIVE) {
                IClientCommunicator communicator = communicators.get(clientId);
                if (communicator != null) {
                    for (Map.Entry<String, IClientCommunicatorCallback> item : subscriptions.entrySet()) {
                        try {
                            communicator.subscribe(item.getKey(), item.getValue(), subscriptionsAddRobotUid.get(item.getKey()));
                        } catch (CommunicatorException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
}
