// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tel;

import java.util.EventObject;

public class DisconnectEvent extends EventObject {
	public DisconnectEvent(TelService source) {
		super(source);
	}
}
