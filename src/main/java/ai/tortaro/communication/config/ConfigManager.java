/*
 * Loads the client communication settings from a JSON file in a configuration directory, and falls
 * back to built-in defaults when the file is absent. The directory is static state shared by every
 * caller. setDefaultConfigDirectory changes what the no-argument loadClientConfig reads, so it
 * must be called before that load.
 */
package ai.tortaro.communication.config;

import ai.tortaro.communication.config.models.CommunicationClientConfig;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigManager {
	public static final String FILE_CLIENT="communication_client.json";
	public static final String FILE_BROKER="communication_broker.json";

	private static String defaultConfigDirectory="conf/";
	
	public static void setDefaultConfigDirectory(String newDefaultConfig)
	{
		defaultConfigDirectory=newDefaultConfig;
	}
	
	public static CommunicationClientConfig loadClientConfig() throws IOException
	{
		return loadClientConfig(defaultConfigDirectory);
	}
	
	public static CommunicationClientConfig loadClientConfig(String configPath) throws IOException
	{
		File file=new File(configPath+"/"+FILE_CLIENT);
		
		// A missing file is not treated as an error: the defaults are returned and nothing is
		// written to disk.
		if(!file.exists())
			return CommunicationClientConfig.getDefault();
		
		JsonReader reader=new JsonReader(new FileReader(file));
		return new Gson().fromJson(reader, CommunicationClientConfig.class);
	}
	
	
	public static void main(String[] args)
	{
		setDefaultConfigDirectory("data/android/");
	}
}
