/*
 * Holds shared content-type strings; the private constructor keeps the class from being
 * instantiated.
 */
package com.ibm.voice.server.vc.core;

final class MRCPMessages {
	static final String URILIST_MIME_TYPE = "text/uri-list";
	static final String MULTIPART = "multipart/mixed;boundary=&&&&EYECATCHER";

	private MRCPMessages() {
	}
}
