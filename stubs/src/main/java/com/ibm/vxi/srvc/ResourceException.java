// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc;

public class ResourceException extends ServiceException {
	public ResourceException(String message) {
		super(message);
	}
}
