// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.aud;

public class RecordInfo {
	private final long duration;
	private final long size;
	private final boolean maxtimeReached;

	public RecordInfo(long duration,long size,boolean maxtimeReached) {
		this.duration = duration;
		this.size = size;
		this.maxtimeReached = maxtimeReached;
	}

	public long getDuration() { return duration; }
	public long getSize() { return size; }
	public boolean isMaxtimeReached() { return maxtimeReached; }
}
