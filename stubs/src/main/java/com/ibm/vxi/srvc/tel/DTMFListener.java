// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tel;

import java.util.EventListener;

public interface DTMFListener extends EventListener {
	void dtmfInput(DTMFEvent ev);
}
