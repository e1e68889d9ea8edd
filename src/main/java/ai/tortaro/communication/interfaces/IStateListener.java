package ai.tortaro.communication.interfaces;

public interface IStateListener {
	public void onStateChanged(byte state, String cliendId, String communicationType, Throwable exception);
}
