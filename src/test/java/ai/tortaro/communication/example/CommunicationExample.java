/*
 * Shows the client's usual order of calls. It constructs the client with a state callback, which
 * loads the config from the default directory. It subscribes before start, starts, waits for the
 * client to become ready, publishes and finally stops.
 */
package ai.tortaro.communication.example;

import ai.tortaro.communication.CommunicationClient;
import ai.tortaro.communication.interfaces.IClientCommunicatorCallback;
import ai.tortaro.communication.interfaces.ICommunicationClientCallback;

// Example, not shipped in the library's jar: reads conf/communication_client.json,
// publishes each command-line argument on one context and prints what comes back.
public class CommunicationExample {
    private static final String CONTEXT = "/example";

    public static void main(String[] args) throws Exception {
        CommunicationClient client = new CommunicationClient(new ICommunicationClientCallback() {
            @Override
            public void onCommunicatorStateChanged(String clientId, byte state, Throwable exception) {
                System.out.println("client '" + clientId + "' state " + state + (exception == null ? "" : " (" + exception + ")"));
            }
        });

        client.subscribe(CONTEXT, new IClientCommunicatorCallback() {
            @Override
            public void received(String context, String data, String robotId, String clientId) {
                System.out.println("received '" + data + "' on '" + context + "' robot id '" + robotId + "' client '" + clientId + "'");
            }
        });

        client.start();
        // Waits at most 50 times 100 ms; if the client is still not ready, the loop goes on and
        // publishes anyway, printing whatever publish returns.
        for (int i = 0; i < 50 && !client.isReady(); i++) {
            Thread.sleep(100);
        }

        for (String arg : args) {
            System.out.println("publish '" + arg + "': " + client.publish(CONTEXT, arg));
        }

        // Gives replies time to arrive before stop disconnects the clients.
        Thread.sleep(1000);
        client.stop();
    }
}
