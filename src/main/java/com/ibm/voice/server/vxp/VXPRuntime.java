/*
 * start stores the listener and session before firing vxmlRunning. stop fires vxmlStopped, which
 * clears both, and error fires vxmlError. Subclasses override these hooks and handleEvent; the
 * base versions only log through RAS.
 */
package com.ibm.voice.server.vxp;

import com.ibm.vxi.vxmlev.BreakpointListener;
import com.ibm.vxi.vxmlev.BrowserListener;

import java.util.Map;

/**
 * The runtime of one VoiceXML session as the interpreter reports it: started, stopped or failed,
 * passed on to the listener.
 */
public abstract class VXPRuntime implements BrowserListener, BreakpointListener
{
	protected static final String CID = "VXP";
	private static final String CN = "VXPRuntime";

	protected VXPListener listener = null;

	private VSession session = null;

	public void start (VXPListener vxpl, VSession vSess, DocumentInfo dInfo)
	{
		RAS.enter(CID, CN, "start", dInfo);
		listener = vxpl;
		// Must come before vxmlRunning, which logs the session set here.
		setSession(vSess, dInfo);
		vxmlRunning(vxpl);
	}

	public void stop (Map exitValues)
	{
		// The listener is passed before vxmlStopped nulls the field, so the hook still sees this
		// run's listener.
		vxmlStopped(listener, exitValues);
	}

	public void error (String liid, Throwable cause, String addInfo)
	{
		vxmlError(listener, liid, cause, addInfo);
	}

	protected void setSession (VSession vSess, DocumentInfo dInfo)
	{
		session = vSess;
	}

	protected void resetSession ()
	{
		session = null;
	}

	protected void vxmlError (VXPListener vxpl, String liid, Throwable cause, String addInfo)
	{
		RAS.err(CID, CN, "vxmlError", liid, cause, addInfo);
	}

	protected void vxmlRunning (VXPListener vxpl)
	{
		RAS.l1(CID, CN, "vxmlRunning", session);
	}

	protected void vxmlStopped (VXPListener vxpl, Map exitValues)
	{
		RAS.l1(CID, CN, "vxmlStopped", exitValues);
		resetSession();
		// After stop, error hooks receive a null listener until start is called again.
		listener = null;
	}

	public void handleEvent (VXPEvent ev)
	{
		RAS.l1(CID, CN, "handleEvent", "unknown event type", Integer.valueOf(ev.type));
	}
}
