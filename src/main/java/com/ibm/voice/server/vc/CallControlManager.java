package com.ibm.voice.server.vc;

import java.net.URI;
import java.util.HashMap;

/**
 * The telephone side of a call: where the caller receives RTP, where it must send its RTP, and the
 * call's end in either direction.
 */
public interface CallControlManager {

	void setHangupListener(HangupListener hl);

	/// Where the caller receives RTP; the query names the codec and payload types, e.g. codec=0&dtmf=101.
	URI getMediaOutputURI();

	/// Where the caller must send its RTP from now on.
	void setMediaInputURI(URI uri);

	void disconnect(HashMap namelist);

	interface HangupListener {
		void hangup();
	}
}
