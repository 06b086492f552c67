package com.ibm.voice.server.vc.media;

public interface RTPRecorderListener {
	void recordingStarted();

	/// dtmf is the digit that ended the recording, '\u0080' when none did.
	void recordingStopped(long duration,long size,boolean noinput,char dtmf);
}
