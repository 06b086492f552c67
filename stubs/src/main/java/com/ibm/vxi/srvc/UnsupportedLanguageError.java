// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc;

public class UnsupportedLanguageError extends ServiceStateError {
	public UnsupportedLanguageError(String message) {
		super(message);
	}
}
