/*
 * Reads one input element of an NLSML result: its mode, trimmed text content, confidence and
 * whether it holds a nomatch element.
 */
package com.ibm.voice.server.vc.nlsml;

import org.w3c.dom.Element;

public class NLSMLInput {

	private final int mode;
	private final String content;
	private final float confidence;
	private final boolean nomatch;

	NLSMLInput(Element input) {
		String m = input.getAttribute("mode");
		// DOM gives an empty string for a missing attribute, so a missing or unknown mode is 0 and
		// a missing confidence is 0.
		mode = (m.equals("speech") || m.equals("voice")) ? 1 : m.equals("dtmf") ? 2 : 0;
		content = input.getTextContent().trim();
		String c = input.getAttribute("confidence");
		confidence = c.length()>0 ? Float.parseFloat(c) : 0f;
		nomatch = input.getElementsByTagName("nomatch").getLength()>0;
	}

	/// 1 for speech, 2 for dtmf.
	public int getMode() {
		return mode;
	}

	public String getContent() {
		return content;
	}

	public float getConfidence() {
		return confidence;
	}

	public boolean isNomatch() {
		return nomatch;
	}
}
