/*
 * Contract for a client that starts and stops a connection, publishes and subscribes on string
 * contexts, and reports its lifecycle as a byte state to registered listeners.
 * CommunicatorRestartRoutine relies on getState, start and the listener methods to bring an
 * inactive client back.
 */
package ai.tortaro.communication.interfaces;

import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.exceptions.CommunicatorException;

public interface IClientCommunicator {
	/**
	 * The state codes returned by getState run from 1 for starting to 4 for inactive. The restart
	 * routine watches for STATE_INACTIVE.
	 */
	public static final byte STATE_STARTING=1;
	public static final byte STATE_ACTIVE=2;
	public static final byte STATE_STOPPING=3;
	public static final byte STATE_INACTIVE=4;
	
	public void start() throws CommunicatorException;
	public void stop() throws CommunicatorException;
	
	public boolean publish(String context, String data) throws CommunicatorException;
	public boolean publish(String context, String data, boolean automaticallyAddRobotUid) throws CommunicatorException;
	public String request(String context, String data);
	
	public void subscribe(String context, IClientCommunicatorCallback callback) throws CommunicatorException;
	public void subscribe(String context, IClientCommunicatorCallback callback, boolean automaticallyAddRobotUid) throws CommunicatorException;
	public void unsubscribe(String context) throws CommunicatorException;
	public void unsubscribe(String context, boolean automaticallyAddRobotUid) throws CommunicatorException;
	
	public byte getState();
	
	public void addStateListener(IStateListener listener);
	public void removeStateListener(IStateListener listener);
	
	public void setConfig(ClientConfig config);
	
	public String getRobotId();
	public void setRobotId(String robotId);
}
