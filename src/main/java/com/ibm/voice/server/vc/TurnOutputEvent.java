/*
 * Carries one output string together with the object that raised it; both are fixed at
 * construction.
 */
package com.ibm.voice.server.vc;

import java.util.EventObject;

public class TurnOutputEvent extends EventObject {
	private final String output;

	public TurnOutputEvent(Object source,String output) {
		super(source);
		this.output = output;
	}

	public String getOutput() {
		return output;
	}
}
