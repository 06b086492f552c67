// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.vxmlev;

import java.util.EventObject;

/**
 * Holds a loaded document's URI, bytes, encoding and breakpoint locators as given.
 */
public class DocumentEv extends EventObject {
	private final String uri;
	private final byte[] bytes;
	private final String encoding;
	private final Locator[] breakpoints;

	public DocumentEv(Object source,String uri,byte[] bytes,String encoding,Locator[] breakpoints) {
		super(source);
		this.uri = uri;
		this.bytes = bytes;
		this.encoding = encoding;
		this.breakpoints = breakpoints;
	}

	public String getDocumentURI() { return uri; }
	public byte[] getDocumentBytes() { return bytes; }
	public String getDocumentEncoding() { return encoding; }
	public Locator[] getDocumentBreakpoints() { return breakpoints; }
}
