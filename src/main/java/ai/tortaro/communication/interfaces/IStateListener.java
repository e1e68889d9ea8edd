/*
 * Single callback for state changes, carrying the new state, client id, transport type and any
 * exception.
 */
package ai.tortaro.communication.interfaces;

public interface IStateListener {
	public void onStateChanged(byte state, String clientId, String communicationType, Throwable exception);
}
