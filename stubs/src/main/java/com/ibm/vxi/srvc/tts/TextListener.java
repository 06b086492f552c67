// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tts;

import java.util.EventListener;

public interface TextListener extends EventListener {
	/// Called once per flushed item; both are null when no marker was reached.
	void textEvent(String markName,Long markTime);
}
