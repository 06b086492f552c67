// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.aud;

import com.ibm.vxi.srvc.ServiceException;

public class AudFormatException extends ServiceException {
	public AudFormatException(String message) {
		super(message);
	}
}
