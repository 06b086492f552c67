/*
 * Thrown when text breaks the message wire format, such as a bad start line, header or
 * content-length.
 */
package com.ibm.voice.server.common.message;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
