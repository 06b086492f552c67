/*
 * Carries one input string together with the object that raised it; both are fixed at
 * construction.
 */
package com.ibm.voice.server.vc;

import java.util.EventObject;

public class TurnInputEvent extends EventObject {
	private final String input;

	public TurnInputEvent(Object source,String input) {
		super(source);
		this.input = input;
	}

	public String getInput() {
		return input;
	}
}
