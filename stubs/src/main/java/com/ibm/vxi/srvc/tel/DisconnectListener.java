// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tel;

import java.util.EventListener;

public interface DisconnectListener extends EventListener {
	void disconnect(DisconnectEvent ev);
}
