/*
 * Starts an in-memory Moquette broker on a fixed free local port and feeds its intercept callbacks
 * into two thread-safe lists that tests poll with waitFor. Each start builds a new server and
 * empties both lists, so the lists hold only what happened since the latest start. Because the
 * port stays the same across stop and start, clients can reconnect to the same address.
 */
package ai.tortaro.communication;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// A real MQTT broker (Moquette) for the tests, on 127.0.0.1, that records the topics published
// and the topic filters subscribed ("subscribe /r1/pose") and unsubscribed since it was started.
public class TestBroker {
    public final List<String> published = new CopyOnWriteArrayList<>();
    public final List<String> filters = new CopyOnWriteArrayList<>();

    private final int port;
    private Server server;

    public TestBroker() throws IOException {
        // Binding port 0 lets the operating system pick a free port; it is read, and the socket is
        // closed so the broker can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    public int getPort() {
        return port;
    }

    public void start() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("persistence_enabled", "false");
        // Clearing here is what limits the recorded events to the current run of the broker.
        published.clear();
        filters.clear();
        server = new Server();
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                published.add(message.getTopicName());
                // Only the topic name is kept, so the payload buffer is released once the topic
                // has been read.
                message.getPayload().release();
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                filters.add("subscribe " + message.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage message) {
                filters.add("unsubscribe " + message.getTopicFilter());
            }
        }));
    }

    public void stop() {
        server.stopServer();
    }

    // bounded poll: true once the condition holds, false after five seconds
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about five seconds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks once more, so a condition that becomes true during the last sleep still counts.
        return condition.getAsBoolean();
    }
}
