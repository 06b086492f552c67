// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.aud;

import java.util.EventListener;

public interface AudListener extends EventListener {
	void audioEvent(AudEvent ev);
}
