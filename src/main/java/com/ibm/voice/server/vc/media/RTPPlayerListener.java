package com.ibm.voice.server.vc.media;

public interface RTPPlayerListener {
	/// The audio queued under reqId was sent to its end.
	void audioOutputComplete(long reqId);
}
