/*
 * Notified of a communicator's state changes by client id. Both overloads default to empty bodies.
 */
package ai.tortaro.communication.interfaces;

public interface ICommunicationClientCallback {
	@Deprecated
	default public void onCommunicatorStateChanged(String clientId, byte state){}
	default public void onCommunicatorStateChanged(String clientId, byte state, Throwable exception){}
}
