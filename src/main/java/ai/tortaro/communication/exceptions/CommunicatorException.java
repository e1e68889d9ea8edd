/*
 * Checked exception for communicator failures. It records which communication type failed,
 * separately from the message and cause passed on to Exception.
 */
package ai.tortaro.communication.exceptions;

public class CommunicatorException extends Exception {
	private static final long serialVersionUID = 124012936890510180L;
	private String communicationType;
	
	/**
	 * When only the type is given, the type also becomes the exception message.
	 */
	public CommunicatorException(String communicationType) {
		super(communicationType);
		this.communicationType = communicationType;
	}

	public CommunicatorException(String communicationType, String message) {
		super(message);
		this.communicationType = communicationType;
	}

	public CommunicatorException(String communicationType, Throwable cause) {
		super(cause);
		this.communicationType = communicationType;
	}
	
	public CommunicatorException(String communicationType, String message, Throwable cause) {
		super(message, cause);
		this.communicationType = communicationType;
	}
	
	/**
	 * Passes the suppression and stack-trace flags straight to Exception, for callers that need to
	 * turn either one off.
	 */
	public CommunicatorException(String communicationType, String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.communicationType = communicationType;
	}

	public String getCommunicationType() {
		return communicationType;
	}
}
