// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tel;

import java.util.EventObject;

public class DTMFEvent extends EventObject {
	private final int id;
	private final String digits;
	private final String siScript;

	public DTMFEvent(Object source,int id,String digits,String siScript) {
		super(source);
		this.id = id;
		this.digits = digits;
		this.siScript = siScript;
	}

	public int getId() { return id; }
	public String getDigits() { return digits; }
	public String getSIScript() { return siScript; }
}
