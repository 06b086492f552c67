package com.ibm.voice.server.vc.core;

import java.util.Locale;

/**
 * One item of the output queue. Its id is unique in the process and is the request id of its
 * SPEAK or play; waiters on the item are notified when it completes.
 */
abstract class Output {

	private static long counter = 0;

	private final long id;
	private final Locale locale;
	private final short bargeintype;
	private boolean complete;

	Output(Locale locale,short bargeintype) {
		synchronized (Output.class) {
			id = ++counter;
		}
		this.locale = locale;
		this.bargeintype = bargeintype;
	}

	long getID() {
		return id;
	}

	Locale getLocale() {
		return locale;
	}

	short getBargeinType() {
		return bargeintype;
	}

	/// 16 for pre-recorded audio.
	abstract int getType();

	boolean isBargeinable() {
		return bargeintype != 0;
	}

	synchronized boolean isComplete() {
		return complete;
	}

	synchronized void setComplete() {
		complete = true;
		notifyAll();
	}

	/// What is sent for the item; the same value on every call.
	abstract Object render();

	/// Tells the item's listeners that the flush ended, with the last marker reached.
	abstract void notifyEventListener(String markName,Long markTime);
}
