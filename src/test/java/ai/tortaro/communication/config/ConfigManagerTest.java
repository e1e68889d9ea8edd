/*
 * Tests how the client configuration is loaded. The first test writes a JSON file into a temporary
 * folder, makes that folder the static default directory and reads the config through the
 * no-argument CommunicationClient constructor, checking that fields left out of the file keep
 * their defaults. The second test checks that a folder without the file yields a single default
 * client. After each test the default directory is set back to "conf/", because the setting is
 * static and would otherwise leak into later tests.
 */
package ai.tortaro.communication.config;

import ai.tortaro.communication.CommunicationClient;
import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.config.models.CommunicationClientConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ConfigManagerTest {
    @TempDir
    Path folder;

    @AfterEach
    void restoreDefaultDirectory() {
        ConfigManager.setDefaultConfigDirectory("conf/");
    }

    @Test
    void fileGivesClientsAndLeftOutFieldsKeepTheirDefaults() throws Exception {
        // Two clients, given in array order: 'robot' sets a port and a robot id, and 'any' turns
        // off autoRestart and accepts any robot id.
        String json = "{\"clients\": [{\"id\": \"robot\", \"serverPort\": 1884, \"defaultRobotId\": \"r1\"},"
                + " {\"id\": \"any\", \"autoRestart\": false, \"acceptAnyRobotId\": true}],"
                + " \"publishConfig\": {\"defaultCommunicator\": \"any\"}}";
        // The file must carry the name ConfigManager.FILE_CLIENT for the loader to find it.
        Files.write(folder.resolve(ConfigManager.FILE_CLIENT), json.getBytes(StandardCharsets.UTF_8));
        ConfigManager.setDefaultConfigDirectory(folder.toString());

        // The no-argument constructor reads from the default directory set just above.
        CommunicationClientConfig config = new CommunicationClient().getConfig();
        ClientConfig robot = config.getClients()[0];
        ClientConfig any = config.getClients()[1];
        assertEquals(2, config.getClients().length);
        assertEquals("any", config.getPublishConfig().getDefaultCommunicator());
        assertEquals("robot", robot.getId());
        assertEquals(1884, robot.getServerPort());
        assertEquals("r1", robot.getDefaultRobotId());
        // Fields missing from the JSON take the defaults: localhost, mqtt, auto restart on,
        // restart time 5, port 1883 and no robot id.
        assertEquals("localhost", robot.getServerAddress());
        assertEquals("mqtt", robot.getCommunicationType());
        assertTrue(robot.isAutoRestart());
        assertEquals(5, robot.getRestartTime());
        assertFalse(any.isAutoRestart());
        assertTrue(any.isAcceptAnyRobotId());
        assertEquals(1883, any.getServerPort());
        assertNull(any.getDefaultRobotId());
    }

    @Test
    void missingFileGivesTheDefault() throws Exception {
        // The folder is empty, so the loader falls back to one client, "client_01", which is also
        // the default communicator.
        CommunicationClientConfig config = ConfigManager.loadClientConfig(folder.toString());
        ClientConfig client = config.getClients()[0];
        assertEquals(1, config.getClients().length);
        assertEquals("client_01", client.getId());
        assertEquals("localhost", client.getServerAddress());
        assertEquals(1883, client.getServerPort());
        assertTrue(client.isAutoRestart());
        assertEquals(5, client.getRestartTime());
        assertEquals("client_01", config.getPublishConfig().getDefaultCommunicator());
    }
}
