/*
 * Receives data for subscribed contexts. Every overload defaults to doing nothing, so implementers
 * override only the form they need.
 */
package ai.tortaro.communication.interfaces;

public interface IClientCommunicatorCallback {
	@Deprecated
	default public void received(String context, String data){}
	default public void received(String context, String data, String robotId){}
	default public void received(String context, String data, String robotId, String clientId){}
}
