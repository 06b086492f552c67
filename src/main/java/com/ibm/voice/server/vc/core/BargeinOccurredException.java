package com.ibm.voice.server.vc.core;

/**
 * Output was stopped by the caller's speech: reason 2 while text played, 3 while audio played.
 */
class BargeinOccurredException extends Exception {
	private final int reason;

	BargeinOccurredException(int reason) {
		super("Barge-in, reason " + reason);
		this.reason = reason;
	}

	int getReasonCode() {
		return reason;
	}
}
