/*
 * Base for transports: holds the state, config and robot id they share, broadcasts each state
 * change to registered listeners, and rewrites contexts to carry the robot id. Subclasses call
 * start here first so the robot id is resolved before they connect.
 */
package ai.tortaro.communication.clients;

import ai.tortaro.communication.CommunicationClient;
import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.exceptions.CommunicatorException;
import ai.tortaro.communication.interfaces.IClientCommunicator;
import ai.tortaro.communication.interfaces.IClientCommunicatorCallback;
import ai.tortaro.communication.interfaces.IStateListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ClientCommunicator implements IClientCommunicator {
	protected static final String ROBOT_ID_KEY = "ROBOT_UID";

	protected static final String EMPTY_ROBOT_ID = "default";

	protected byte state = STATE_INACTIVE;
	protected ClientConfig config;
	protected List<IStateListener> stateListeners = new ArrayList<IStateListener>();

	protected  String robotId;

    @Override
    public void start() throws CommunicatorException {
        // The robot id is resolved only while unset. ROBOT_UID from the environment is read first
        // and then overridden by a non-empty config default; e.g. env r1 and default r2 give r2. A
        // value given through setRobotId is kept.
        if (robotId == null) {
            robotId = System.getenv(ROBOT_ID_KEY);
            if (config.getDefaultRobotId() != null && !config.getDefaultRobotId().isEmpty()) {
                robotId = config.getDefaultRobotId();
            }
        }
        if (CommunicationClient.debug)
            System.out.println("ClientCommunicator. Create communicator for robot id '" + robotId + "'");
    }

    @Override
    abstract public void stop() throws CommunicatorException;

    @Override
    abstract public boolean publish(String context, String data) throws CommunicatorException;

    @Override
    abstract public String request(String context, String data);

    @Override
    abstract public void subscribe(String context, IClientCommunicatorCallback callback) throws CommunicatorException;

    @Override
    abstract public void unsubscribe(String context) throws CommunicatorException;

	@Override
	public byte getState() {
		return state;
	}

	@Override
	public void addStateListener(IStateListener listener) {
		stateListeners.add(listener);
	}

	@Override
	public void removeStateListener(IStateListener listener) {
		stateListeners.remove(listener);
	}

	@Override
	public void setConfig(ClientConfig config) {
		this.config = config;
	}

	@Override
	public String getRobotId() {
		return robotId;
	}

	@Override
	public void setRobotId(String robotId) {
		this.robotId = robotId;
	}

	protected synchronized void setState(byte state) {
		setState(state, null);
	}

	/**
	 * Synchronized, so concurrent callbacks update state and notify listeners one at a time.
	 * Listeners receive the client id and communication type from config, so a config must be set
	 * before any state change.
	 */
	protected synchronized void setState(byte state, Throwable exception) {
		this.state = state;
		for(IStateListener listener : stateListeners) {
			if (listener != null) {
				listener.onStateChanged(state, config.getId(), config.getCommunicationType(), exception);
			}
		}
	}

	/**
	 * Inserts a segment after the first '/'. With a robot id set, it inserts that id. With none, a
	 * publish gets 'default', and a subscribe gets the MQTT single-level wildcard '+' when any
	 * robot id is accepted; otherwise the context is left unchanged. E.g.
	 * '/user/token-123/somewhere' with robot id r1 becomes '/r1/user/token-123/somewhere'.
	 */
	protected String formatContext(String context, boolean forPublish){
		//example context: /user/token-123/somewhere

		//add robot id to context
		String replacement = "/";
		String originalContext = context;
		boolean doSomething = false;
		if (robotId != null && !robotId.isEmpty()) {
			replacement = robotId + replacement;//add robot id instead of slash
			doSomething = true;
		} else if (forPublish) {
			replacement = EMPTY_ROBOT_ID + replacement;
			doSomething = true;
		} else if (config.isAcceptAnyRobotId()){
			doSomething = true;
			replacement = "+" + replacement;
		}

		if (doSomething) {
			// Without a slash the index is -1, so the segment goes in front: 'status' with robot
			// id r1 becomes 'r1/status'.
			int index = context.indexOf('/');
			context = context.substring(0, index + 1) + replacement +
					context.substring((index + 1), context.length());
		}

		if (CommunicationClient.debug) {
			System.out.println("Communication.formatContext : " + originalContext + " -> " + context + "| doSomething=" + doSomething);
		}

		return context;
	}
}
