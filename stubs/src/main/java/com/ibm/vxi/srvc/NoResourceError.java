// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc;

public class NoResourceError extends ServiceStateError {
	public NoResourceError(String message) {
		super(message);
	}
}
