/*
 * Builds the VXMLEV messages sent to the debugger client, each with the given sequence number.
 * Errors are sent as headers, turn output and input as bodies, and breakpoints as the document URI
 * plus a "line,column" location.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;

public final class VXPMessageHelper
{
	private VXPMessageHelper ()
	{
	}

	public static VXMLEVMessage createErrorMessage (int seq, Throwable cause, String addInfo)
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-ERROR", seq);
		// String.valueOf gives "null" for a missing cause instead of throwing.
		msg.setHeader("cause", String.valueOf(cause));
		msg.setHeader("info", addInfo);
		return msg;
	}

	public static VXMLEVMessage createTurnMessage (int seq, TurnOutputEvent oe) throws ParseException
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-OUTPUT", seq);
		msg.setBody(oe.getOutput());
		return msg;
	}

	public static VXMLEVMessage createTurnMessage (int seq, TurnInputEvent ie) throws ParseException
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-INPUT", seq);
		msg.setBody(ie.getInput());
		return msg;
	}

	public static VXMLEVMessage createDbgMessage (int seq, BreakpointEv ev) throws ParseException
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-BREAKPOINT", seq);
		msg.setHeader("uri", ev.getDocumentURI());
		msg.setHeader("location", ev.getLocator().getLine() + "," + ev.getLocator().getColumn());
		return msg;
	}
}
