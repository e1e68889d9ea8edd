/*
 * Groups the configured clients with the publishing settings. getDefault builds one default MQTT
 * client and a publish config that names that client's id.
 */
package ai.tortaro.communication.config.models;

public class CommunicationClientConfig{
	private ClientConfig[] clients;
	private PublishConfig publishConfig;
	
	public static CommunicationClientConfig getDefault()
	{
		CommunicationClientConfig config=new CommunicationClientConfig();
		config.setClients(ClientConfig.mqttDefaultConfig());
		config.setPublishConfig(PublishConfig.mqttDefaultConfig());
		return config;
	}

	public ClientConfig[] getClients() {
		return clients;
	}

	public void setClients(ClientConfig... clients) {
		this.clients = clients;
	}
	
	public PublishConfig getPublishConfig() {
		return publishConfig;
	}

	public void setPublishConfig(PublishConfig publish) {
		this.publishConfig = publish;
	}
	
	/**
	 * Local access holds only if every client is local. A null array gives false, while an empty
	 * array skips the loop and gives true.
	 */
	public boolean isLocalAccess()
	{
		if(clients==null)
			return false;
		
		for(ClientConfig client: clients)
		{
			if(!client.isLocalAccess())
				return false;
		}
		
		return true;
	}
}
