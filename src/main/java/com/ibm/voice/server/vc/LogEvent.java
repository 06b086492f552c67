/*
 * Carries one log message string together with the object that raised it; both are fixed at
 * construction.
 */
package com.ibm.voice.server.vc;

import java.util.EventObject;

public class LogEvent extends EventObject {
	private final String message;

	public LogEvent(Object source,String message) {
		super(source);
		this.message = message;
	}

	public String getLogMessage() {
		return message;
	}
}
