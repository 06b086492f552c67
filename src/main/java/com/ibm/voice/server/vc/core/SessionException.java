/*
 * Reports a failure of the speech-server connection, either as text or with its cause.
 */
package com.ibm.voice.server.vc.core;

public class SessionException extends Exception {
	public SessionException(String message) {
		super(message);
	}

	public SessionException(Throwable cause) {
		super(cause);
	}
}
