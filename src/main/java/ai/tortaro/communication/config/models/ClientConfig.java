/*
 * Holds one client's connection settings: identifier, transport type, server address and port,
 * auto-restart policy and robot id handling. The constructor fills every field with a default
 * value, and isLocalAccess uses the address to decide whether the client targets the same machine.
 */
package ai.tortaro.communication.config.models;

public class ClientConfig{
	public static final String TYPE_MQTT="mqtt";
	public static final String DEFAULT_CLIENT_ID="client_01";
	
	private String id;
	private String communicationType;
	private String serverAddress;
	private int serverPort;

	private boolean autoRestart;
	private float restartTime;
	
	private String defaultRobotId;
	private boolean acceptAnyRobotId;
	
	/**
	 * Gson calls this no-argument constructor when it exists, so fields missing from the JSON keep
	 * these values: id client_01, MQTT on localhost:1883, auto restart on with restart time 5, no
	 * default robot id, and other robot ids rejected.
	 */
	public ClientConfig()
	{
		setId(DEFAULT_CLIENT_ID);
		
		setCommunicationType(TYPE_MQTT);
		setServerAddress("localhost");
		
		setServerPort(1883);
		
		setAutoRestart(true);
		setRestartTime(5);
		
		setDefaultRobotId(null);
		setAcceptAnyRobotId(false);
	}
	
	public static ClientConfig mqttDefaultConfig()
	{
		return new ClientConfig();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCommunicationType() {
		return communicationType;
	}
	public void setCommunicationType(String communicationType) {
		this.communicationType = communicationType;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	public int getServerPort() {
		return serverPort;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	public boolean isAutoRestart() {
		return autoRestart;
	}
	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}
	public float getRestartTime() {
		return restartTime;
	}
	public void setRestartTime(float restartTime) {
		this.restartTime = restartTime;
	}

	public String getDefaultRobotId() {
		return defaultRobotId;
	}

	public void setDefaultRobotId(String defaultRobotId) {
		this.defaultRobotId = defaultRobotId;
	}

	public boolean isAcceptAnyRobotId() {
		return acceptAnyRobotId;
	}

	public void setAcceptAnyRobotId(boolean acceptAnyRobotId) {
		this.acceptAnyRobotId = acceptAnyRobotId;
	}
	
	public boolean isLocalAccess()
	{
		return serverAddress!=null && (serverAddress.equals("127.0.0.1") || serverAddress.equals("localhost"));
	}
}
