/*
 * Keeps the texts and listeners of merged prompts in two parallel lists in queue order. render
 * returns the texts as a String array. Each mark event goes to every non-null listener, not only
 * to the listener of the prompt that held the mark.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.tts.TextListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Text to synthesize: one prompt, or a run of adjacent prompts merged into one multipart SPEAK.
 */
final class TTSOutput extends Output {

	private final ArrayList texts = new ArrayList(2);
	private final ArrayList listeners = new ArrayList(2);

	TTSOutput(Locale locale,String text,TextListener tl,short bargeintype) {
		super(locale,bargeintype);
		texts.add(text);
		listeners.add(tl);
	}

	void merge(TTSOutput other) {
		texts.addAll(other.texts);
		listeners.addAll(other.listeners);
	}

	int getType() {
		return 0;
	}

	Object render() {
		return texts.toArray(new String[texts.size()]);
	}

	void notifyEventListener(String markName,Long markTime) {
		for (int i=0;i<listeners.size();i++) {
			if (listeners.get(i) != null) {
				((TextListener)listeners.get(i)).textEvent(markName,markTime);
			}
		}
	}
}
