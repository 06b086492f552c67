package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Grammar;

import java.util.EventListener;
import java.util.Locale;

/**
 * A grammar defined on the speech server under contentID, with the listener of its results. mode
 * is 0 for voice and 1 for dtmf; a grammar takes part in recognition only while active.
 */
final class GrammarKey implements Grammar {

	final String contentID;
	final int mode;
	final EventListener listener;
	final Locale locale;
	final String xmlLang;
	boolean isActive = false;

	GrammarKey(int contentID,int modeHint,EventListener el,Locale locale,String xmlLang,String uri,float weight) {
		this.contentID = Integer.toString(contentID);
		this.mode = modeHint;
		this.listener = el;
		this.locale = locale;
		this.xmlLang = xmlLang;
	}

	void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public String toString() {
		return "GrammarKey[" + contentID + "]";
	}
}
