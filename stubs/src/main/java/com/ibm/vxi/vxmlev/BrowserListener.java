// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.vxmlev;

import java.util.EventListener;

public interface BrowserListener extends EventListener {
	void browserStarted();
	void browserStopped();
	void documentLoaded(DocumentEv ev);
	void documentUnloaded(DocumentEv ev);
}
