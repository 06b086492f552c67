package com.ibm.voice.server.vc.core;

/**
 * Output was stopped, by the platform or by a failure of the speech server (the cause).
 */
class OutputStoppedException extends Exception {
	OutputStoppedException(Throwable cause) {
		super(cause);
	}
}
