package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;

/**
 * The debugger client's side: receives every message the runtime sends.
 */
public interface VXPListener
{
	void info(VXMLEVMessage msg);
}
