/*
 * Names the client that publishing defaults to. The MQTT default uses DEFAULT_CLIENT_ID, so it
 * matches the id of the default ClientConfig.
 */
package ai.tortaro.communication.config.models;

public class PublishConfig {
	private String defaultCommunicator;
	
	public static PublishConfig mqttDefaultConfig()
	{
		PublishConfig config=new PublishConfig();
		config.setDefaultCommunicator(ClientConfig.DEFAULT_CLIENT_ID);
		return config;
	}

	public String getDefaultCommunicator() {
		return defaultCommunicator;
	}

	public void setDefaultCommunicator(String defaultCommunicator) {
		this.defaultCommunicator = defaultCommunicator;
	}
}
