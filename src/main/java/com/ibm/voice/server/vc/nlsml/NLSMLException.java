/*
 * Checked failure of NLSML parsing, carrying only a message.
 */
package com.ibm.voice.server.vc.nlsml;

public class NLSMLException extends Exception {
	public NLSMLException(String message) {
		super(message);
	}
}
