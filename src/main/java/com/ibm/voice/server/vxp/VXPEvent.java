package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;

import java.util.EventObject;

/**
 * A request from the debugger client; type 3 resumes, 4 asks for property names, 5 evaluates.
 */
public class VXPEvent extends EventObject
{
	public final int type;

	public VXPEvent (VXMLEVMessage source, int type)
	{
		super(source);
		this.type = type;
	}
}
