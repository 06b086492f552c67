// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc;

public class ServiceStateError extends RuntimeException {
	public ServiceStateError(String message) {
		super(message);
	}
}
