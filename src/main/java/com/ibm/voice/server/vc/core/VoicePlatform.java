/*
 * Lists what the interpreter asks of the platform in a call. It creates the audio control and, per
 * locale, the synthesizer and recognizer. It registers the hangup and rejection listeners, queues
 * prompts, audio and recordings, and manages grammars. It then calls waitForOutput or waitForInput
 * to carry out the queued work, and destroys the services at the end.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.InputStream;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the VoiceXML interpreter asks of the platform during a call.
 */
public interface VoicePlatform {
	void createSynthesizer(Locale locale) throws ServiceUnavailableException;
	void destroySynthesizer(Locale locale);
	void createRecognizer(Locale locale) throws ServiceUnavailableException;
	void destroyRecognizer(Locale locale);
	void createAudioControl() throws ServiceUnavailableException;
	void destroyAudioControl();
	void setHangupListener(DisconnectListener dl);
	void setGlobalRejectionListener(EventListener el);
	void setProperty(String name,String value);
	/**
	 * Only queues the prompt; adjacent queued prompts may be merged into one multipart SPEAK when
	 * the queue is played.
	 */
	void qTTS(Locale locale,String text,TextListener tl,short bargeintype);
	void qAudio(String uri,AudListener listener,short bargeintype,InputStream is);
	void qRecord(String uri,String mediaFormat,AudListener listener,long maxtime,boolean beep,long finalsilence) throws ServiceException;
	void waitForOutput();
	void waitForInput();
	Grammar addGrammar(String base,String uri,byte[] grammar,String charset,Locale locale,float weight,String type,Map cookies,EventListener el,int modeHint) throws GrammarException,ResourceException;
	void enableGrammar(Grammar g);
	void disableGrammar(Grammar g);
	void removeGrammar(Grammar g) throws GrammarException;
	InputStream getRecording(String uri) throws ServiceException;
	void setExitValue(Object result);
	void disconnect(HashMap namelist);
}
