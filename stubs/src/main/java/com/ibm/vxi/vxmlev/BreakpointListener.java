// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.vxmlev;

import java.util.EventListener;

public interface BreakpointListener extends EventListener {
	void breakpoint(BreakpointEv ev);
}
