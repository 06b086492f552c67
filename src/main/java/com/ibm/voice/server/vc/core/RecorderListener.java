/*
 * Keeps the outcome of the last recording. recordingStarted resets every field, and
 * recordingStopped stores the results and wakes each thread waiting on this object.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.vc.media.RTPRecorderListener;

/**
 * Keeps the outcome of the last recording; the platform waits on this object for its end.
 */
final class RecorderListener implements RTPRecorderListener {

	private static final String CLASS_NAME = "RecorderListener";

	private final Object sid;
	long duration;
	long size;
	boolean noinput;
	/**
	 * This is the same value that recordingStarted restores.
	 */
	char dtmfterm = '\u0080';

	RecorderListener(Object sid) {
		this.sid = sid;
	}

	public synchronized void recordingStarted() {
		MRCPContext.TRACER.trace(sid,16L,CLASS_NAME,"recordingStarted");
		duration = 0;
		size = 0;
		noinput = false;
		dtmfterm = '\u0080';
	}

	/**
	 * The fields are plain. A reader that holds this object's lock sees the values written here.
	 */
	public synchronized void recordingStopped(long duration,long size,boolean noinput,char dtmf) {
		MRCPContext.TRACER.trace(sid,16L,CLASS_NAME,"recordingStopped",Long.valueOf(duration),Long.valueOf(size));
		this.duration = duration;
		this.size = size;
		this.noinput = noinput;
		this.dtmfterm = dtmf;
		notifyAll();
	}
}
