/*
 * A queue item whose audio comes from a stream supplied by the caller. render hands over that same
 * stream, and notifyEventListener reports completion to the AudListener, if there is one, ignoring
 * both marker arguments.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudListener;

import java.io.InputStream;

/**
 * Pre-recorded audio played to the caller over RTP.
 */
final class AudioOutput extends Output {

	final String uri;
	private final AudListener listener;
	private final InputStream is;

	AudioOutput(String uri,AudListener listener,short bargeintype,InputStream is) {
		// Audio items have no locale, so they pass null.
		super(null,bargeintype);
		this.uri = uri;
		this.listener = listener;
		this.is = is;
	}

	int getType() {
		return 16;
	}

	Object render() {
		return is;
	}

	void notifyEventListener(String markName,Long markTime) {
		if (listener != null) {
			listener.audioEvent(new AudEvent(this,1,uri,null));
		}
	}
}
