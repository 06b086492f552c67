package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.message.Message;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * State of one call shared by the platform's parts: its id, the properties of the current input
 * turn, and one MRCP session per locale.
 */
abstract class MRCPContext {

	static final Tracer TRACER = new Tracer("TRACE",Boolean.getBoolean("com.ibm.voice.server.vc.trace"));
	static final Tracer LOGGER = new Tracer("LOG",true);

	/// The RECOGNIZE headers and the VoiceXML properties that give their values.
	private static final String[][] HEADER_PROPERTIES = {
		{"sensitivity-level","sensitivity"},
		{"speed-vs-accuracy","speedvsaccuracy"},
		{"n-best-list-length","maxnbest"},
		{"no-input-timeout","timeout"},
		{"recognition-timeout","maxspeechtimeout"},
		{"save-waveform","recordutterance"},
		{"speech-complete-timeout","completetimeout"},
		{"speech-incomplete-timeout","incompletetimeout"},
		{"dtmf-interdigit-timeout","interdigittimeout"},
		{"dtmf-term-char","termchar"},
		{"dtmf-term-timeout","termtimeout"},
		{"confidence-threshold","confidencelevel"}};
	private static final String CLASS_NAME = "MRCPContext";

	protected Object sid;
	/// VoiceXML properties of the current input turn.
	protected Map vxmlProps;
	/// Vendor properties (names with a dot) of the current input turn; null until one is set.
	protected Map vendorProps;
	private HashMap sessions;

	protected void _allocate() {
		vxmlProps = new HashMap();
		sessions = new HashMap();
	}

	protected void _reset() {
		vxmlProps.clear();
		vendorProps = null;
		sessions.clear();
	}

	protected void _deallocate() {
		vxmlProps = null;
		vendorProps = null;
		sessions = null;
	}

	Session[] getSessions() {
		return (Session[])sessions.values().toArray(new Session[sessions.size()]);
	}

	/// The session of the locale, connected to the configured speech server on first use.
	Session getSession(int type,Locale locale) throws SessionException,IOException {
		final String methodName = "getSession";
		TRACER.entry(sid,CLASS_NAME,methodName,Integer.valueOf(type),locale);
		Session session = (Session)sessions.get(locale);
		if (session == null) {
			session = new Session(this,URI.create(Settings.get("com.ibm.voice.server.vc.mrcp.server")));
			sessions.put(locale,session);
		}
		TRACER.exit(sid,CLASS_NAME,methodName,session);
		return session;
	}

	public void setProperty(String name,String value) {
		if (name.indexOf('.')>-1) {
			if (vendorProps == null) {
				vendorProps = new HashMap();
			}
			vendorProps.put(name,value);
		} else {
			vxmlProps.put(name,value);
		}
	}

	String getProperty(String name) {
		String value = (String)vxmlProps.get(name);
		return (value != null) ? value : Settings.get("com.ibm.voice.server.vc.vxml." + name);
	}

	boolean getPropertyAsBoolean(String name) {
		return Boolean.valueOf(getProperty(name)).booleanValue();
	}

	/// The value of a RECOGNIZE header from its VoiceXML property; null omits the header.
	String pMap(String header) {
		for (int i=0;i<HEADER_PROPERTIES.length;i++) {
			if (HEADER_PROPERTIES[i][0].equals(header)) {
				return getProperty(HEADER_PROPERTIES[i][1]);
			}
		}
		return null;
	}

	static String _rfc1766(Locale locale) {
		return (locale == null) ? null : locale.toLanguageTag();
	}

	/// The status of "RTSP/1.0 200 OK" or "MRCP/1.0 12 200 COMPLETE".
	static int getStatusCode(String startLine) {
		StringTokenizer st = new StringTokenizer(startLine);
		if (st.nextToken().startsWith("MRCP")) {
			st.nextToken();
		}
		return Integer.parseInt(st.nextToken());
	}

	static String getMediaType(String text) {
		return text.startsWith("<") ? "application/synthesis+ssml" : "text/plain";
	}

	static String OSIDP(String name) {
		return File.separator + name;
	}

	/// An MRCP event from the speech server.
	public abstract void handleEvent(Message msg);
}
