/*
 * Extends the base voice runtime so that a connected client listener receives a numbered stream of
 * VXMLEV messages: run state, errors, log entries, turn input and output, and document load and
 * unload. When the session's toolkit property contains "debug", setSession prepares a per-instance
 * directory. documentLoaded then writes each loaded document there and advertises its location and
 * breakpoints. At a breakpoint, the interpreter thread blocks on pauseLock. While it is paused,
 * handleEvent routes resume, property-name and eval requests to the stored BreakpointEv, and
 * resetSession removes the directory.
 */
package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.Locator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public final class VXPRuntimeToolkit extends VXPRuntime
{
	private static final String CN = "VXPRuntimeToolkit";

	/**
	 * Sequence number for the messages arriving at the VXPListenerImpl
	 * interface
	 */
	private int seqNbr = 1;
	
	/** is debugging enabled for the current session */
	private boolean isToolkitDebug = false;
	
	/** is the VXPRuntime currently paused */
	private boolean paused = false;
	
	/** synchronization for pausing the VXPRuntime */
	private Object pauseLock = new Object();
	
	/** current breakpoint the VXPRuntime is paused at */
	private BreakpointEv breakpointEv = null;
	
	/** where source files generated for Studio are stored */
	private String debugDir = null;
	
	/** Source files generated for Studio */
	private ArrayList sourceFiles = new ArrayList(5);

	/**
	 * Constructor for VXPRuntimeToolkit.
	 */
	public VXPRuntimeToolkit ()
	{
		super();
	}

	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#setSession(VSession,
	 *      DocumentInfo)
	 */
	protected void setSession (VSession vSess, DocumentInfo dInfo)
	{
		super.setSession(vSess, dInfo);
		String mode = (String) vSess.getProperty("ibm-toolkit");
		// A null property disables debugging; otherwise "debug" may appear anywhere in the value,
		// so both "debug" and "run,debug" enable it.
		isToolkitDebug = (mode == null) ? false : mode.indexOf("debug") > -1;
		
		if (isToolkitDebug)
		{
			// The hash code keeps each runtime's directory distinct, for example ".../vxp12345/".
			// The trailing slash lets documentLoaded append file names directly.
			debugDir = Config.getVoicexmlSourceDirectory() + "/vxp" + hashCode() + "/";
			File dir = new File(debugDir);
			// Leftovers under the same name are removed first, because mkdir returns false if the
			// directory still exists. A failed mkdir is only logged, and later writes then fail
			// and are logged in documentLoaded.
			fileDelete(dir);
			if (!dir.mkdir())
			{
				RAS.err(CID, CN, "setSession", "CWVVX0014E", debugDir);
			}
		}
		if (RAS.isL1())
		{
			RAS.l1(CID, CN, "setSession", "isToolkitDebug=" + isToolkitDebug);
		}
	}

	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#resetSession()
	 */
	protected void resetSession()
	{
		if (isToolkitDebug && debugDir != null)
		{
			fileDelete(new File(debugDir));
		}
		debugDir = null;
		isToolkitDebug = false;
	}

	/**
	 * Deletes depth first, because File.delete fails on a non-empty directory. Results for
	 * children are ignored; the return value reflects only the top path and is false if it does
	 * not exist.
	 */
	private boolean fileDelete(File file)
	{
		if (file.isFile())
		{
			return file.delete();
		}
		else if (file.isDirectory())
		{
			File childs[] = file.listFiles();
			for (int i = 0; i < childs.length; i++)
			{
				fileDelete(childs[i]);
			}
			return file.delete();
		}
		return false;
	}
	
	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#vxmlError(VXPListener,
	 *      String, Throwable, String)
	 */
	protected void vxmlError (VXPListener vxpl, String liid, Throwable cause,
			String addInfo)
	{
		super.vxmlError(vxpl, liid, cause, addInfo);
		vxpl.info(VXPMessageHelper.createErrorMessage(seqNbr++, cause, addInfo));
	}

	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#vxmlRunning(VXPListener)
	 */
	protected void vxmlRunning (VXPListener vxpl)
	{
		super.vxmlRunning(vxpl);
		vxpl.info(new VXMLEVMessage("VXML-RUNNING", seqNbr++));
	}

	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#vxmlStopped(VXPListener, Map)
	 */
	protected void vxmlStopped (VXPListener vxpl, Map exitValues)
	{
		// VXML-STOPPED is sent before the base handling, whereas vxmlRunning notifies the client
		// after it.
		vxpl.info(new VXMLEVMessage("VXML-STOPPED", seqNbr++));
		super.vxmlStopped(vxpl, exitValues);
	}

	/**
	 * @see com.ibm.voice.server.vxp.VXPRuntime#handleEvent(VXPEvent)
	 */
	public void handleEvent (VXPEvent ev)
	{
		String MN = "handleEvent";
		RAS.enter(CID, CN, MN, ev);

		// Types 3 to 5 are debugger requests from the client; every other type goes to the base
		// runtime.
		switch (ev.type)
		{
		// resume from breakpoint
		case 3:
			dbgResume();
			break;
			
		// property names request
		case 4:
			dbgGetPropertyNames((VXMLEVMessage) ev.getSource());
			break;
			
		// expression evaluation request
		case 5:
			dbgEval((VXMLEVMessage) ev.getSource());
			break;
			
		default:
			super.handleEvent(ev);
			break;
		}
		RAS.exit(CID, CN, MN);
	}

	public void log (LogEvent le)
	{
		try
		{
			// The sequence number is consumed even if setBody throws and nothing is sent, so the
			// client can see gaps.
			VXMLEVMessage msg = new VXMLEVMessage("VXML-LOG", seqNbr++);
			msg.setBody(le.getLogMessage());

			// Copying the field to a local means the null check and the call use the same
			// reference.
			VXPListener vxpl = this.listener;
			if (vxpl != null)
			{
				vxpl.info(msg);
			}
		}
		catch (ParseException pe)
		{
			RAS.err(CID, CN, "log", "CWVVX0015E", pe, pe);
		}
	}

	public void output (TurnOutputEvent oe)
	{
		VXPListener vxpl = this.listener;
		if (vxpl != null)
		{
			try
			{
				// A ParseException is logged and the turn is dropped, but its number is still used
				// up.
				vxpl.info(VXPMessageHelper.createTurnMessage(seqNbr++, oe));
			}
			catch (ParseException pe)
			{
				RAS.err(CID, CN, "output", "CWVVX0010E", pe, pe);
			}
		}
	}

	public void input (TurnInputEvent ie)
	{
		VXPListener vxpl = this.listener;
		if (vxpl != null)
		{
			try
			{
				vxpl.info(VXPMessageHelper.createTurnMessage(seqNbr++, ie));
			}
			catch (ParseException pe)
			{
				RAS.err(CID, CN, "input", "CWVVX0011E", pe, pe);
			}
		}
	}

	/**
	 * @see com.ibm.vxi.vxmlev.BrowserListener#browserStarted()
	 */
	public void browserStarted()
	{
	}
	
	/**
	 * @see com.ibm.vxi.vxmlev.BrowserListener#browserStopped()
	 */
	public void browserStopped()
	{
	}

	/**
	 * @see com.ibm.vxi.vxmlev.BrowserListener#documentLoaded(DocumentEv)
	 */
	public void documentLoaded(DocumentEv ev)
	{
		String MN = "documentLoaded";
		File vxmlDoc = null;
		String breakpoints = null;
		String mediaType = null;
		if (isToolkitDebug)
		{
			// create vxml document to send to Studio for debugging
			byte[] docbytes = ev.getDocumentBytes();
			// Empty or missing document bytes produce no file, so the message later carries only
			// the uri.
			if (docbytes != null && docbytes.length > 0)
			{
				FileOutputStream os = null;
				try
				{
					vxmlDoc = new File(debugDir + seqNbr + ".vxml");
					os = new FileOutputStream(vxmlDoc);
					os.write(docbytes);
					sourceFiles.add(vxmlDoc);
					mediaType = "application/voicexml+xml; charset=" + ev.getDocumentEncoding();
				}
				catch (IOException ioe)
				{
					// Clearing vxmlDoc makes the message below omit the content headers.
					vxmlDoc = null;
					RAS.err(CID, CN, "documentLoaded", "CWVVX0013E", ioe);
				}
				finally 
				{
					if (os != null)
					{
						try { os.close(); } 
						catch (IOException ioe)
						{
							RAS.err(CID, CN, MN, ioe);
						}
					}
				}
			}
			// save locator information as breakpoints
			Locator locators[] = ev.getDocumentBreakpoints();
			if (locators != null && locators.length > 0)
			{
				// Produces "line,column" pairs joined by '|'; locators at (3,5) and (10,1) give
				// "3,5|10,1".
				StringBuffer buf = new StringBuffer();
				buf.append(locators[0].getLine());
				buf.append(',').append(locators[0].getColumn());
				for (int i = 1; i < locators.length; i++)
				{
					buf.append('|').append(locators[i].getLine());
					buf.append(',').append(locators[i].getColumn());
				}
				breakpoints = buf.toString(); 
			}
		}
		
		VXMLEVMessage msg = new VXMLEVMessage("VXML-DOC-LOADED", seqNbr++);
		msg.setHeader("uri", ev.getDocumentURI());
		
		// Content headers are added only when both a saved file and at least one breakpoint exist.
		if (breakpoints != null && vxmlDoc != null)
		{
			msg.setHeader("breakpoints", breakpoints);
			msg.setHeader("content-type", mediaType);
			String url = Config.getVoicexmlSourceServlet();
			// With a configured servlet the location becomes, for example, "servlet?7.vxml";
			// otherwise it is the file's own URI.
			url = (url == null) ? vxmlDoc.toURI().toString() : url + "?" + vxmlDoc.getName();
			msg.setHeader("content-location", url);
			// No body is attached; the client reaches the document through content-location.
			msg.setHeader("content-length", "0");
		}
		VXPListener lListener = this.listener;
		if (lListener != null)
		{
			lListener.info(msg);
		}
	}

	/**
	 * @see com.ibm.vxi.vxmlev.BrowserListener#documentUnloaded(DocumentEv)
	 */
	public void documentUnloaded(DocumentEv ev)
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-DOC-UNLOADED", seqNbr++);
		msg.setHeader("uri", ev.getDocumentURI());

		VXPListener lListener = this.listener;
		if (lListener != null)
		{
			lListener.info(msg);
		}
	}

	/**
	 * @see com.ibm.vxi.vxmlev.BreakpointListener#breakpoint(BreakpointEv)
	 */
	public void breakpoint(BreakpointEv breakpointEv)
	{
		String MN = "breakpoint";
		VXPListener lListener = this.listener;
		// Without debug mode or a listener, the method returns at once and the interpreter never
		// pauses.
		if (isToolkitDebug && lListener != null)
		{
			try 
			{
				// Setting paused and sending the message under the lock means a client resume
				// cannot slip in before the wait. dbgResume needs the same lock, which wait
				// releases.
				synchronized (pauseLock)
				{
					paused = true;
					this.breakpointEv = breakpointEv;
					lListener.info(VXPMessageHelper.createDbgMessage(seqNbr++, breakpointEv));
					// If the listener's info call resumed on this same thread, the lock is
					// reentrant and paused is already false, so the wait is skipped.
					if (paused)
					{
						pauseLock.wait();
					}
				}
				RAS.l1(CID, CN, MN, "resumed");
			}
			catch (InterruptedException ix)
			{
				RAS.l1(CID, CN, MN, "InterruptedException", ix);
				// Clearing the state makes later debugger requests be ignored as not paused.
				synchronized (pauseLock)
				{
					paused = false;
					this.breakpointEv = null;
				}
			}
			catch (ParseException pe)
			{
				RAS.err(CID, CN, MN, "CWVVX0009E", pe.getMessage(), pe);
			}
		}
	}
	
	private void dbgResume()
	{
		// The unlocked check avoids taking the lock when idle; the recheck under the lock decides,
		// and notify wakes the single interpreter thread waiting in breakpoint.
		if (paused)
		{
			synchronized (pauseLock)
			{
				if (paused)
				{
					paused = false;
					breakpointEv = null;
					pauseLock.notify();
				}
			}
		}
		else
		{
			RAS.l1(CID, CN, "dbgResume", "thread not resumed since it was not paused!");
		}
	}
	
	/**
	 * Retrieve property names available to the given object.
	 * 
	 * @param message client request message whose content names the object;
	 *                the names are sent back in the "result" header
	 */
	public void dbgGetPropertyNames(VXMLEVMessage message)
	{
		String MN = "dbgGetPropertyNames";
		VXPListener lListener = this.listener;
		// Requests are answered only while debugging, paused at a breakpoint and connected;
		// otherwise they are just logged at level 1.
		if (isToolkitDebug && paused && listener != null)
		{
			String nprops = (String) message.getContent();
			String result[] = breakpointEv.getPropertyNames(nprops);
			VXMLEVMessage reply;
			if (result != null)
			{
				// Joins the names with commas, so ["a","b"] gives "a,b". A null result is answered
				// with an empty "result" header instead.
				StringBuffer buf = new StringBuffer(result[0]);
				for (int i = 1; i < result.length; i++)
				{
					buf.append(',').append(result[i]);
				}
				reply = message.createResponse("200 OK");
				reply.setHeader("result", buf.toString());
			}
			else
			{
				reply = message.createResponse("200 OK");
				reply.setHeader("result", ""); 
			}
			if (RAS.isL3())
			{
				RAS.l3(CID, CN, MN, reply.toString());
			}
			lListener.info(reply);
		}
		else if (RAS.isL1())
		{
			RAS.l1(CID, CN, MN, "ignored: isToolkitDebug=" + isToolkitDebug + " paused=" + paused
					+ (listener == null ? " listener=null" : " listener=non-null"));
		}
	}

	/**
	 * Evaluate an ECMAScript expression.
	 * 
	 * @param request client request message
	 */
	public void dbgEval(VXMLEVMessage request)
	{
		String MN = "dbgEval"; 
		VXMLEVMessage message = null;
		if (isToolkitDebug)
		{
			if (paused)
			{
				String expression = (String) request.getContent();
				// Evaluates within the context of the breakpoint the interpreter is currently
				// paused at.
				String result = breakpointEv.eval(expression);
				if (RAS.isL3())
				{
					RAS.l3(CID, CN, MN, "EvalResult=" + result);
				}
				try
				{
					message = request.createResponse("200 OK");
					message.setBodyJava(result);
				}
				catch (IOException ioe)
				{
					RAS.err(CID, CN, MN, "CWVVX0007E", result, ioe);
					// A failure to encode the result turns the reply into "400 ERROR" with the
					// exception text in "cause". The finally block sends whichever reply was
					// built.
					message = request.createResponse("400 ERROR");
					message.setHeader("cause", ioe.toString()); 
				}
				finally
				{
					VXPListener lListener = this.listener;
					if (lListener != null)
					{
						lListener.info(message);
					}
				}
			}
			else
			{
				RAS.l1(CID, CN, MN, "ignored, VXPRuntime is not paused.");
			}
		}
		else
		{
			RAS.l1(CID, CN, MN, "ignored, not in debug mode");
		}
	}
	
}
