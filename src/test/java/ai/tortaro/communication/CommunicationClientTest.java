/*
 * Tests CommunicationClient against one shared in-process MQTT broker, using two clients: 'robot',
 * which has robot id r1 and is the default publisher, and 'any', which accepts any robot id. Each
 * test builds a fresh client with newClient and drives it through subscribe, publish, broadcast,
 * unsubscribe or stop. It then polls with waitFor until the broker's recorded topics and filters,
 * the state digits or the callback's heard lines match. The shared broker's lists keep entries
 * from earlier tests, so each test uses contexts no other test uses, which keeps the frequency
 * counts exact.
 */
package ai.tortaro.communication;

import ai.tortaro.communication.config.models.ClientConfig;
import ai.tortaro.communication.config.models.CommunicationClientConfig;
import ai.tortaro.communication.config.models.PublishConfig;
import ai.tortaro.communication.exceptions.CommunicatorException;
import ai.tortaro.communication.interfaces.IClientCommunicatorCallback;
import ai.tortaro.communication.interfaces.ICommunicationClientCallback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static ai.tortaro.communication.TestBroker.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CommunicationClientTest {
    private static TestBroker broker;

    // the states each client went through, such as "12"
    private final Map<String, String> states = new ConcurrentHashMap<>();
    // what the callback heard: "context data robotId clientId"
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final IClientCommunicatorCallback callback = new IClientCommunicatorCallback() {
        @Override
        public void received(String context, String data, String robotId, String clientId) {
            // The parts are joined with single spaces, so an empty robot id shows up as two
            // spaces, as in "/raw plain  robot".
            heard.add(context + " " + data + " " + robotId + " " + clientId);
        }
    };
    private CommunicationClient client;

    @BeforeAll
    static void startBroker() throws IOException {
        broker = new TestBroker();
        broker.start();
    }

    @AfterAll
    static void stopBroker() {
        broker.stop();
    }

    /**
     * JUnit makes a new instance for each test, so every test must call newClient before this
     * runs. stopDisconnectsEveryClientForGood also stops the client itself, so the tests rely on a
     * second stop not throwing.
     */
    @AfterEach
    void stopClient() throws CommunicatorException {
        client.stop();
    }

    // 'robot' (robot id r1, the default communicator) and 'any' (no robot id, accepts any robot id)
    private void newClient(TestBroker broker) throws IOException {
        ClientConfig robot = clientConfig("robot", broker);
        robot.setDefaultRobotId("r1");
        ClientConfig any = clientConfig("any", broker);
        any.setAcceptAnyRobotId(true);
        PublishConfig publishConfig = new PublishConfig();
        // Publish calls that name no client go out on 'robot', which is why plain publishes below
        // reach the broker prefixed with /r1.
        publishConfig.setDefaultCommunicator("robot");
        CommunicationClientConfig config = new CommunicationClientConfig();
        config.setClients(robot, any);
        config.setPublishConfig(publishConfig);

        client = new CommunicationClient(config, new ICommunicationClientCallback() {
            @Override
            public void onCommunicatorStateChanged(String clientId, byte state, Throwable exception) {
                // merge appends each reported state atomically, so states 1 then 2 leave "12"; the
                // first report for a client just stores its digit.
                states.merge(clientId, String.valueOf(state), String::concat);
            }
        });
    }

    private static ClientConfig clientConfig(String id, TestBroker broker) {
        ClientConfig config = new ClientConfig();
        config.setId(id);
        config.setServerAddress("127.0.0.1");
        config.setServerPort(broker.getPort());
        // Much shorter than the default restart time of 5 checked in ConfigManagerTest, so a lost
        // client can come back within waitFor's window.
        config.setRestartTime(0.5f);
        return config;
    }

    private void connect() throws Exception {
        client.start();
        assertTrue(waitFor(client::isReady));
    }

    @Test
    void startConnectsEveryClientAndPublishesWithTheRobotId() throws Exception {
        newClient(broker);
        // No client is connected before start, so publish reports false instead of sending.
        assertFalse(client.publish("/pose", "early"));

        connect();
        assertTrue(waitFor(() -> "12".equals(states.get("robot")) && "12".equals(states.get("any"))));
        // Once both clients report 2 the overall state is 2; an id that no client has gives 0.
        assertEquals(2, client.getCommunicatorState());
        assertEquals(0, client.getCommunicatorState("unknown"));

        client.subscribe("/pose", callback);
        assertTrue(client.publish("/pose", "x"));
        // With the flag left on, "/pose" is sent as "/r1/pose"; the callback gets that full
        // context, robot id r1 read from it, and the id of the client that heard it.
        assertTrue(waitFor(() -> heard.contains("/r1/pose x r1 robot")));

        // Passing false sends the context unchanged, so the broker records plain "/pose".
        assertTrue(client.publish("/pose", "y", false));
        assertTrue(waitFor(() -> broker.published.contains("/pose")));
    }

    @Test
    void subscriptionMadeBeforeStartKeepsItsFlag() throws Exception {
        newClient(broker);
        client.subscribe("/raw", callback, false);
        connect();
        // The flag given before start is applied at connect: each of the two clients subscribes
        // the raw "/raw" filter, so it appears twice.
        assertTrue(waitFor(() -> Collections.frequency(broker.filters, "subscribe /raw") == 2));

        assertTrue(client.publish("/raw", "plain", false));
        // The context has no robot segment, so the callback is given an empty robot id.
        assertTrue(waitFor(() -> heard.contains("/raw plain  robot")));
    }

    @Test
    void publishSendsOnTheChosenClientsOnly() throws Exception {
        newClient(broker);
        connect();
        assertTrue(client.publish("/chosen", "a", true, "any"));
        assertTrue(client.publish("/chosen", "b", "robot"));
        // Naming both clients sends once on each, so "/several" is counted twice, while "a" and
        // "b" each go out on one client only.
        assertTrue(client.publish("/several", "c", false, "robot", "any"));
        // 'any' has no robot id: publishing puts 'default' in its place
        assertTrue(waitFor(() -> Collections.frequency(broker.published, "/default/chosen") == 1
                && Collections.frequency(broker.published, "/r1/chosen") == 1
                && Collections.frequency(broker.published, "/several") == 2));

        // An unknown client id throws when the flag argument is given, but the overload without
        // the flag returns false.
        assertThrows(CommunicatorException.class, () -> client.publish("/chosen", "d", true, "unknown"));
        assertFalse(client.publish("/chosen", "d", "unknown"));
    }

    @Test
    void broadcastSendsOnEveryClient() throws Exception {
        newClient(broker);
        connect();
        assertTrue(client.broadcast("/all", "z"));
        // Broadcast reaches the broker once per client, with the context as given and no robot id
        // added.
        assertTrue(waitFor(() -> Collections.frequency(broker.published, "/all") == 2));
    }

    @Test
    void subscribeAddsTheRobotIdOrHearsAnyRobot() throws Exception {
        newClient(broker);
        connect();
        client.subscribe("/scan", callback);
        // 'robot' subscribes under its own id, while 'any' puts the MQTT single-level wildcard +
        // in the robot position, so it matches every robot id.
        assertTrue(waitFor(() -> broker.filters.containsAll(Arrays.asList("subscribe /r1/scan", "subscribe /+/scan"))));

        client.publish("/scan", "s");
        // Both clients hear the one message sent by 'robot', and 'any' reads r1 from the topic as
        // the robot id.
        assertTrue(waitFor(() -> heard.containsAll(Arrays.asList("/r1/scan s r1 robot", "/r1/scan s r1 any"))));
    }

    @Test
    void unsubscribedCallbackHearsNothingMore() throws Exception {
        newClient(broker);
        client.subscribe("/early", callback);
        client.unsubscribe("/early"); // before start, so on clients that are not connected
        connect();
        client.subscribe("/gone", callback);
        client.subscribe("/plain", callback, false);
        client.subscribe("/still", callback);
        client.unsubscribe("/gone");
        client.unsubscribe("/plain");
        // Each unsubscribe reaches both clients: the flagged context as its two subscribed
        // filters, and the unflagged one as plain "/plain" twice.
        assertTrue(waitFor(() -> broker.filters.containsAll(Arrays.asList("unsubscribe /r1/gone", "unsubscribe /+/gone"))
                && Collections.frequency(broker.filters, "unsubscribe /plain") == 2));

        client.publish("/early", "0");
        client.publish("/gone", "1");
        client.publish("/plain", "3", false);
        client.publish("/still", "2");
        assertTrue(waitFor(() -> heard.containsAll(Arrays.asList("/r1/still 2 r1 robot", "/r1/still 2 r1 any"))));
        // Every heard line must come from /still; none may come from /early, /gone or /plain.
        assertFalse(heard.stream().anyMatch(item -> !item.startsWith("/r1/still")));
    }

    @Test
    void robotIdSetByTheCallerGoesIntoTheContext() throws Exception {
        newClient(broker);
        client.setRobotId("robot", "r2"); // before start: kept over defaultRobotId
        connect();
        client.publish("/id", "a");
        client.setRobotIdForAllCommunicators("r3");
        // After the call, 'any' publishes under r3 instead of "default".
        client.publish("/id", "b", true, "any");
        assertTrue(waitFor(() -> broker.published.containsAll(Arrays.asList("/r2/id", "/r3/id"))));
        // The later call replaced r2 for 'robot' as well; an unknown client id gives null.
        assertEquals("r3", client.getRobotId("robot"));
        assertNull(client.getRobotId("unknown"));
    }

    @Test
    void lostConnectionIsRestartedWithItsSubscriptions() throws Exception {
        // Uses a broker of its own, because stopping the shared one would cut off the tests that
        // run after this one.
        TestBroker own = new TestBroker();
        own.start();
        try {
            newClient(own);
            client.subscribe("/back", callback);
            connect();
            client.start(); // a second start keeps the restart routines running
            own.stop();
            // Each client's state string must begin with 12414, so both report further states
            // after the broker stops; the digits after that are not checked.
            assertTrue(waitFor(() -> states.get("robot").startsWith("12414") && states.get("any").startsWith("12414")));

            // start clears the broker's lists, so the next check sees only filters sent after
            // reconnecting, which shows "/back" was subscribed again.
            own.start();
            assertTrue(waitFor(client::isReady));
            assertTrue(waitFor(() -> own.filters.contains("subscribe /r1/back")));
            client.publish("/back", "again");
            assertTrue(waitFor(() -> heard.contains("/r1/back again r1 robot")));
        } finally {
            // Stops this broker even when an assertion fails; stopClient stops the client.
            own.stop();
        }
    }

    @Test
    void stopDisconnectsEveryClientForGood() throws Exception {
        newClient(broker);
        connect();
        client.stop();
        assertFalse(client.isReady());

        // Leaves time for any restart, then checks that none happened: "1234+" allows repeated 4s
        // but no other digit after them.
        Thread.sleep(1000);
        assertTrue(states.get("robot").matches("1234+"));
        assertTrue(states.get("any").matches("1234+"));
        assertEquals(4, client.getCommunicatorState());
    }
}
