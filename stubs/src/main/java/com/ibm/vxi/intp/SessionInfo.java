// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.intp;

import java.util.HashMap;

public interface SessionInfo {
	String getName();
	void setExitValue(Object result);
	HashMap getPlatformObjectMethods(String classname);
}
