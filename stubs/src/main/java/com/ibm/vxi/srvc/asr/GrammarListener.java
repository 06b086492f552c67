// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.asr;

import java.util.EventListener;

public interface GrammarListener extends EventListener {
	void speechInput(GrammarEvent ev);
}
