// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.aud;

import java.util.EventObject;

public class AudEvent extends EventObject {
	private final int id;
	private final String uri;
	private final RecordInfo info;

	public AudEvent(Object source,int id,String uri,RecordInfo info) {
		super(source);
		this.id = id;
		this.uri = uri;
		this.info = info;
	}

	public int getId() { return id; }
	public String getURI() { return uri; }
	public RecordInfo getRecordInfo() { return info; }
}
