// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc;

public class GrammarFormatException extends GrammarException {
	public GrammarFormatException(String message) {
		super(message);
	}
}
