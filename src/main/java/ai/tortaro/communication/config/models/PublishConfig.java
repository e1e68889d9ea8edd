package ai.tortaro.communication.config.models;

public class PublishConfig {
	private String defaultCommunicator;
	
	public static PublishConfig mqttDefaultConfig()
	{
		PublishConfig config=new PublishConfig();
		config.setDefaultCommunicator("client_01");
		return config;
	}

	public String getDefaultCommunicator() {
		return defaultCommunicator;
	}

	public void setDefaultCommunicator(String defaultCommunicator) {
		this.defaultCommunicator = defaultCommunicator;
	}
}
