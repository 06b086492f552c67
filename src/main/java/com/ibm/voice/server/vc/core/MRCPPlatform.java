/*
 * Drives one voice session against MRCP speech servers and an RTP media path. It turns queued
 * prompts into SPEAK requests or RTP audio playback, turns grammars into DEFINE-GRAMMAR and
 * RECOGNIZE requests, and turns server events back into listener callbacks. Asynchronous server
 * events arrive through handleEvent, which either completes output items in the
 * OutputQueueController or drops a recognition result into the one-slot recoCompAgnt array and
 * notifies on it; the calling thread blocks in waitForOutput, recognize or record until those
 * signals arrive or the configured rspcomp timeout passes. A turn runs through waitForInput, which
 * flushes output first (possibly starting recognition early through BargeinRecoListener for
 * barge-in) and then either records or recognizes, clearing the per-turn properties at the end.
 * Media endpoints come from the CallControlManager given to _setCallControlManager, so that call
 * must precede creating a synthesizer, recognizer or audio control.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.voice.server.vc.media.Media;
import com.ibm.voice.server.vc.media.RTPPlayer;
import com.ibm.voice.server.vc.media.RTPPlayerListener;
import com.ibm.voice.server.vc.media.RTPRecorder;
import com.ibm.voice.server.vc.media.RTPSocketFactory;
import com.ibm.voice.server.vc.nlsml.NLSMLException;
import com.ibm.voice.server.vc.nlsml.NLSMLInput;
import com.ibm.voice.server.vc.nlsml.NLSMLInterpretation;
import com.ibm.voice.server.vc.nlsml.NLSMLProcessor;
import com.ibm.vxi.intp.SessionInfo;
import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.aud.RecordInfo;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.srvc.tel.DTMFListener;
import com.ibm.vxi.srvc.tel.DisconnectEvent;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tel.TelService;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Abstract base that also listens for RTP player completions and call hangups from the
 * CallControlManager; concrete subclasses supply construction. The session, property and logging
 * helpers used here (getSession, getProperty, pMap, sid, TRACER, LOGGER) come from MRCPContext.
 */
abstract class MRCPPlatform extends MRCPContext implements VoicePlatform, SessionInfo, RTPPlayerListener, CallControlManager.HangupListener {

	/// Constructor not available, must be sub-classed
	protected MRCPPlatform() {
		// The payload types and the settings codec are only defaults; _setCallControlManager may
		// replace all three from the query string of the media output URI.
		cnPT = -999;
		dtmfPT = 101;
		mrcpRID = 0;
		oqControl = null;
		mediaOutputURI = null;
		markerName = null;
		markerTime = -1l;
		audioCsocket = null;
		player = null;
		recorder = null;
		hangupListener = null;
		beep = null;
		recorderAgent = null;
		codec = Settings.getAsInt("com.ibm.voice.server.vc.codec");
		exitValue = null;
		recoCompAgnt = null;
		globalRejectL = null;	
		nlsmlProcessor = null;
		recordingDB = null;
		bargeinListener = null;
		currMediaSink = null;
		isCallConnected = false;
	}

	/**
	 * Builds the per-session containers. The service array has five slots because get() knows
	 * service types 0 to 4, and recoCompAgnt is a one-element array so that it can serve both as
	 * the result slot and as the monitor that recognize waits on.
	 */
	protected void _allocate() {
		final String methodName = "_allocate";
		TRACER.entry(sid,CLASS_NAME,methodName);
		super._allocate();
		// Index is the service type used by get(): 0 TTSServiceImpl, 1 AudServiceImpl, 2
		// ASRServiceImpl, 3 TelServiceImpl, 4 CtrlServiceImpl; each slot maps a Locale to its
		// service.
		servicesByProviderType = new HashMap[5];
		oqControl = new OutputQueueController();
		grammarStack = new ArrayList(9);
		recoCompAgnt = new Object[1];
		bargeinListener = new BargeinRecoListener();		
		// If the NLSML processor cannot be built the failure is logged and nlsmlProcessor stays null.
		try {
			nlsmlProcessor = new NLSMLProcessor();
		} catch (NLSMLException e) {
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);
		}
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}

	/**
	 * Drops every reference built in _allocate and the call manager, then lets MRCPContext release
	 * its own state last, since TRACER calls still use sid from the parent.
	 */
	protected void _deallocate() {
		final String methodName = "_deallocate";
		TRACER.entry(sid,CLASS_NAME,methodName);
		currMediaSink = null;
		bargeinListener = null;
		recordingDB = null;
		nlsmlProcessor = null;	
		globalRejectL = null;
		recoCompAgnt[0] = null;
		recoCompAgnt = null;
		grammarStack = null;
		oqControl = null;
		servicesByProviderType = null;
		mediaOutputURI = null;
		ccm = null;
		super._deallocate();
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	
	/**
	 * Returns the platform to its post-_allocate state for reuse: sessions are closed first so no
	 * server event can arrive into half-cleared fields, then cached services, media objects and
	 * the MRCP request counter go back to their initial values, while the containers themselves
	 * are emptied rather than replaced.
	 */
	protected void _reset() {
		final String methodName = "_reset";
		TRACER.entry(sid,CLASS_NAME,methodName);
		Session[] sessions = getSessions();
		int i;
		if (sessions != null) {
			for (i=0;i<sessions.length;i++) {
				sessions[i].close();
			}
		}
		for (i=0;i<servicesByProviderType.length;i++) {
			if (servicesByProviderType[i]!=null) {
				servicesByProviderType[i].clear();
				servicesByProviderType[i] = null;
			}
		}
		recordingDB = null;
		hangupListener = null;
		recorderAgent = null;
		// Request ids restart from zero for the next call; every DEFINE-GRAMMAR, SET-PARAMS, STOP,
		// RECOGNIZE and RECOGNITION-START-TIMERS takes the next value.
		mrcpRID = 0;
		audioCsocket = null;
		recorder = null;
		player = null;
		beep = null;
		globalRejectL = null;
		grammarStack.clear();
		oqControl.clear();
		recoCompAgnt[0] = null;
		currMediaSink = null;
		isCallConnected = false;		
		super._reset();
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	
	/**
	 * Attaches the call, registers this object for hangups and reads media parameters from the
	 * output URI query. For example the query "codec=0&dtmf=96" tokenizes to codec,0,dtmf,96,
	 * giving two pairs, so codec becomes 0 and dtmfPT 96 while cnPT keeps its value. Unknown names
	 * are skipped, an odd trailing token is ignored because the pair count is rounded down, and a
	 * non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	protected void _setCallControlManager(CallControlManager ccm) {
		final String methodName = "_setCallControlManager";
		String queryParms = null;
		this.ccm = ccm;
		this.ccm.setHangupListener(this);
		mediaOutputURI = this.ccm.getMediaOutputURI();
		TRACER.entry(sid,CLASS_NAME,methodName,mediaOutputURI);

		if ((queryParms = mediaOutputURI.getQuery()) != null) {
			StringTokenizer st = new StringTokenizer(queryParms,"=&");
			int pairs = st.countTokens()/2;
			String name = null;
			String value = null;
			// Pre-decrement loop runs exactly pairs times, reading a name then a value each pass.
			while (--pairs>-1) {
				name = st.nextToken();
				value = st.nextToken();
				if (name.equals("codec")) {
					codec = Integer.parseInt(value);
				} else if (name.equals("cn")) {
					cnPT = Integer.parseInt(value);
				} else if (name.equals("dtmf")) {
					dtmfPT = Integer.parseInt(value);
				}
			}
		}
		
		// Only from here on does waitForInput do any work; hangup turns this off again.
		isCallConnected = true;
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	
	/**
	 * Stops recognition and recording before the output queue, so a pending recognize wakes with a
	 * stopped result rather than racing with output shutdown.
	 */
	void cancel() {
		final String methodName = "cancel";
		TRACER.entry(sid,CLASS_NAME,methodName);
		stopInput();
		stopOutput();
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	
	/**
	 * Returns the cached service for the type and locale, creating and caching one on first use. A
	 * null locale is a valid key, as record and processWaveform use it. The type must be 0 to 4:
	 * other indexes fail on the five-slot array before the switch is reached.
	 */
	Service get(int serviceType,Locale locale) throws ServiceUnavailableException {
		final String methodName = "get";
		HashMap provider = servicesByProviderType[serviceType];
		Service service = null;
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		if (provider == null) {
			servicesByProviderType[serviceType] = provider = new HashMap(1);
		}
		service = (Service)provider.get(locale);
		if (service == null) {
			switch (serviceType) {
			case 0:
				service = new TTSServiceImpl(this,locale);
				break;
			case 1:
				service = new AudServiceImpl(this,locale);
				break;
			case 2:
				service = new ASRServiceImpl(this,locale);
				break;
			case 3:
				service = new TelServiceImpl(this,locale);
				break;
			case 4:
				service = new CtrlServiceImpl(this,locale);
				break;				
			}
			provider.put(locale,service);
		}
		TRACER.exit(sid,CLASS_NAME,methodName,service);
		return service;
	}	

	/**
	 * Handles a hangup from the call manager: marks the call as gone, tells the registered
	 * disconnect listener using the first cached TelService as the event source, then cancels
	 * input and output. It expects setHangupListener to have been called once any TelService
	 * exists.
	 */
	public void hangup() {
		final String methodName = "hangup";
		TRACER.entry(sid,CLASS_NAME,methodName);
		isCallConnected = false;
		if (servicesByProviderType[3]!=null) {
			TelService telService = (TelService) (servicesByProviderType[3].values().toArray())[0] ;
			hangupListener.disconnect(new DisconnectEvent(telService)); 
		}
		cancel();
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	/*
	 *  (Combined speech & dtmf)
	 */	
	public void waitForInput() throws ServiceStateError,UnsupportedLanguageError,NoResourceError {	
		// Runs one input turn. With no call connected it returns at once; with a recorder armed by
		// qRecord (state 1) it records, otherwise it recognizes with the "inputmodes" property.
		// Checked failures become NoResourceError when a resource or host could not be reached and
		// ServiceStateError otherwise.
		final String methodName = "waitForInput";
		TRACER.entry(sid,CLASS_NAME,methodName);
		try {
			if (isCallConnected) {
				if (recorder!=null && recorder.getState()==1) {					
					record();
					return;
				} else {
					recognize(getProperty("inputmodes")); 
				}
			} else {
				return;
			}
		} catch (ServiceUnavailableException ex) {
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,ex);
			throw new NoResourceError(ex.getMessage());
		} catch (UnsupportedEncodingException ex) {
			throw new ServiceStateError(ex.getMessage());
		} catch (IllegalArgumentException ex) {
			throw new ServiceStateError(ex.getMessage());	
		} catch (UnknownHostException ex) {
			throw new NoResourceError(ex.getMessage());
		} catch (IOException ex) {
			throw new ServiceStateError(ex.getMessage());
		} catch (SessionException ex) {
			throw new NoResourceError(ex.getMessage());
		} catch (ParseException ex) {	
			throw new ServiceStateError(ex.getMessage());
		} finally {
			// Runs on every exit, including the early returns, so properties set for this turn
			// never leak into the next one.
			clearTurnData();
		}				
		TRACER.exit(sid,CLASS_NAME,methodName);
	}	
	
	/**
	 * Plays queued output with a listener that ignores every callback, so no recognition is
	 * started for barge-in.
	 */
	public void waitForOutput() throws ServiceStateError,UnsupportedLanguageError,NoResourceError {	
		final String methodName = "waitForOutput()";
		TRACER.entry(sid,CLASS_NAME,methodName,OUTPUT_ONLY_LISTENER);
		waitForOutput(OUTPUT_ONLY_LISTENER);
		TRACER.exit(sid,CLASS_NAME,methodName);		
	}	
	
	/**
	 * Registers a grammar with the recognizer through DEFINE-GRAMMAR and returns a GrammarKey used
	 * as its handle. An inline grammar is sent as the body; without one, the uri itself is sent as
	 * a uri-list body in the configured charset. The content id that later RECOGNIZE bodies and
	 * NLSML results refer to is the hash of the uri string, or for inline grammar the array's
	 * identity hash, which differs between two arrays with equal contents.
	 */
	public Grammar addGrammar(String base,String uri,byte[] grammar,String charset, 
			Locale locale,float weight,String type,Map cookies,EventListener el,int modeHint)  
				throws ServiceStateError,GrammarException,GrammarFormatException,ResourceException {
		StringBuffer sb = new StringBuffer(64);
		int contentID = (grammar!=null)?grammar.hashCode():uri.hashCode();
		Message request = MessageFactory.createMessage();
		Message response = null;
		Session session = null;
		GrammarKey gk = null;
		String xmlLang = _rfc1766(locale);
		String contentType = type;
		final String methodName = "addGrammar";
		TRACER.entry(sid,CLASS_NAME,methodName,uri);	
		try {			
			if (grammar==null) {
				charset = Settings.get("com.ibm.voice.server.vc.charset");
				grammar = uri.toString().getBytes(charset);
				contentType = MRCPMessages.URILIST_MIME_TYPE;
			}			
			// Post-increment gives each MRCP request a fresh id; the first request after a reset
			// is numbered 0.
			sb.append("DEFINE-GRAMMAR").append(' ').append(mrcpRID++);
			sb.append(' ').append("MRCP/1.0");			
			request.setStartLine(sb.toString(),false);	
			request.setHeader("content-id",Integer.toString(contentID));
			request.setHeader("content-base",base);
			request.setHeader("speech-language",xmlLang);
			request.setHeader("content-length",Integer.toString(grammar.length));
			request.setHeader("logging-tag",getName());
			// Null only when inline grammar was supplied without a charset; the uri-list branch
			// above always sets one.
			if (charset==null) {
				request.setHeader("content-location",uri);
			} else {
				sb.setLength(0);				
				sb.append(contentType).append("; ").append("charset=").append(charset);
				request.setHeader("content-type",sb.toString());
			}			
			request.setBody(grammar);
			// Session type 1 is the recognizer session; the synthesizer uses type 0 throughout
			// this class.
			session = getSession(1,locale);
			response = session.send(1,request);
			if (response!=null) {
				switch (getStatusCode(response.getStartLine())) {
				case 200:
					break;
				case 401:
				case 402:
				case 403:
				case 404:
				case 405:
				case 406:
					throw new ServiceStateError(response.getStartLine());
				// For 407 the completion-cause header is parsed as a numeric code and a reason
				// token: "5 x" gives code 5 and a GrammarFormatException, while code 0 falls
				// through to success and the grammar is registered. A header with fewer than two
				// tokens makes the tokenizer throw.
				case 407:					
					String compCause = response.getHeader("completion-cause");
					StringTokenizer cc = new StringTokenizer(compCause);
					int code = Integer.parseInt(cc.nextToken());
					String reason = cc.nextToken();
					switch (code) {
					case 0: 
						break;
					case 5:
						throw new GrammarFormatException(reason);
					case 9:
						throw new ResourceException(reason);
					case 10:
						throw new NoResourceError(reason);
					default:
						throw new GrammarException(reason);
					}
					break;
				case 408:
				case 409:
					throw new GrammarException(response.getStartLine());
				default:
					throw new ServiceStateError(response.getStartLine());
				}
			} else {
				throw new ServiceStateError("Missing Server Response for DEFINE-GRAMMAR");
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		} catch (IOException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		}  catch (ParseException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		}	
		// Reached only on a 200 or a 407 with code 0, so failed definitions never enter
		// grammarStack. New keys go at the end; later code treats the last entry as the newest and
		// uses its locale for the turn.
		grammarStack.add(gk = new GrammarKey(contentID,modeHint,el,locale,xmlLang,uri,weight));
		TRACER.exit(sid,CLASS_NAME,methodName,gk);
		return gk;				
	}
	
	/**
	 * Only flips the flag; the change takes effect at the next RECOGNIZE, which sends only active
	 * grammars.
	 */
	public void enableGrammar(Grammar g) throws ServiceStateError {
		if (grammarStack.contains(g)) {
			((GrammarKey)g).setActive(true);
		} else {
			throw new ServiceStateError("Invalid grammar:" + g);
		}
	}
	
	public void disableGrammar(Grammar g) throws ServiceStateError {
		if (grammarStack.contains(g)) {
			((GrammarKey)g).setActive(false);
		} else {
			throw new ServiceStateError("Invalid grammar:" + g);
		}
	}
	
	/**
	 * Removes the key locally only; no request is sent to the server. Membership is decided by the
	 * list's contains and remove, so GrammarKey equality governs which entry matches.
	 */
	public void removeGrammar(Grammar g) throws GrammarException,ServiceStateError {
		if (!grammarStack.remove(g)) {
			throw new GrammarException("Grammar not defned:" + g);	
		}
	}
	
	/**
	 * Receives nomatch, noinput and stop results, and DTMF terminations during recording;
	 * processRecoResult casts it to GrammarListener or DTMFListener depending on the event, so it
	 * should implement both.
	 */
	public void setGlobalRejectionListener(EventListener el) {
		globalRejectL = el;
	}
	
	/**
	 * The session id doubles as the logging-tag header value and as the RTP player and recorder
	 * name.
	 */
	public String getName() {
		return (String)sid;
	}
	
	/**
	 * A String result is wrapped in a single-entry map under the null key; any other result is
	 * cast to HashMap, so other types fail with ClassCastException and a null result fails at
	 * getClass.
	 */
	public void setExitValue(Object result) {
		final String methodName = "setExitValue";
		TRACER.entry(sid,CLASS_NAME,methodName);
		if (result.getClass() == String.class) {
			exitValue = new HashMap(1);
			exitValue.put(null, result);
		} else {
			exitValue = (HashMap)result;
		}
		TRACER.exit(sid,CLASS_NAME,methodName,exitValue);
	}
	
	public HashMap getPlatformObjectMethods(String classname) {
		return null;
	}
	
	/**
	 * Only queues the text; nothing is sent until waitForOutput compiles the queue.
	 */
	public void qTTS(Locale locale,String text,TextListener tl,short bargeintype) {
		final String methodName = "qTTS";	
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		oqControl.qTTS(locale,text,tl,bargeintype);	
		TRACER.exit(sid,CLASS_NAME,methodName);
	}

	/**
	 * Without a caller-supplied stream the audio is fetched through getRecording, so the uri may
	 * name a saved utterance or a recording made earlier in this session.
	 */
	public void qAudio(String uri,AudListener listener,short bargeintype,InputStream is) throws NoResourceError {
		final String methodName = "qAudio";	
		TRACER.entry(sid,CLASS_NAME,methodName,uri);
		if (is!=null) {
			oqControl.qAudio(uri,listener,bargeintype,is);
		} else {
			try {
				oqControl.qAudio(uri,listener,bargeintype,getRecording(uri));
			} catch (ServiceException se) {				
				throw new NoResourceError(se.getMessage());
			}
		}	
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Arms the recorder for the next waitForInput, which checks its state to choose record over
	 * recognize. The recorder is built on first use; a negative maxtime or finalsilence and a null
	 * mediaFormat are replaced by configured defaults.
	 */
	public void qRecord(String uri,String mediaFormat,AudListener listener,long maxtime,boolean beep,long finalsilence) throws ServiceStateError, ServiceException, AudFormatException {
		final String methodName = "qRecord";	
		TRACER.entry(sid,CLASS_NAME,methodName,uri);
		// setUpRecorder uses audioCsocket, so createAudioControl must already have run for the
		// recorder to share the player's RTP socket.
		if (recorder == null) setUpRecorder();
		try {
			if (maxtime<0) maxtime =  Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.record.maxtime");
			if (finalsilence<0) finalsilence =  Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.record.finalsilence");
			if (mediaFormat==null) mediaFormat = Settings.get("com.ibm.voice.server.vc.vxml.record.mediatype");
			recorder.setRecordingInfo(uri,mediaFormat,listener,maxtime,beep,finalsilence);
		} catch (IOException ioe) {
			throw new ServiceException("Unable to create recording file:" + ioe.getMessage());
		}
		TRACER.exit(sid,CLASS_NAME,methodName,recorder);
	}
	
	/**
	 * Saved-utterance URIs are served from the recording directory; every other uri is handed to
	 * the recorder, which must exist by then.
	 */
	public InputStream getRecording(String uri) throws ServiceStateError, ServiceException {
		InputStream is = null;
		final String methodName = "getRecording";	
		TRACER.entry(sid,CLASS_NAME,methodName,uri);
		try {
			if (uri.startsWith(IBMSAVEWAVEURI)) {
				is = getSaveWaveRecording(uri);
			} else {			
				is = recorder.getRecording(uri);
			}
		} catch (FileNotFoundException e) {
			throw new ServiceException(e.getMessage());
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
		return is;
	}

	public void setHangupListener(DisconnectListener dl) {
		hangupListener = dl;
	}

	public void disconnect(HashMap namelist) {
		final String methodName = "disconnect";
		TRACER.entry(sid,CLASS_NAME,methodName,namelist);
		// Ends the call through the call manager; the resulting hangup callback is what clears
		// isCallConnected.
		ccm.disconnect(namelist);
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	/**
	 * Asks the synthesizer session to stream to the call's media output host and port with the
	 * negotiated codec. Only status codes above 400 count as failure, so 400 itself passes; every
	 * failure is logged and rethrown as ServiceUnavailableException.
	 */
	public void createSynthesizer(Locale locale) throws ServiceUnavailableException  {
		final String methodName = "createSynthesizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {
			Session session = getSession(0,locale);
			Message response = session.setupSynthesizer(mediaOutputURI.getHost(),mediaOutputURI.getPort(),codec);
			if (response != null && getStatusCode(response.getStartLine())>400) {
				throw new SessionException(response.toString());
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (IOException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Failures here are logged and swallowed, so tearing down never blocks the rest of session
	 * cleanup.
	 */
	public void destroySynthesizer(Locale locale)  {
		final String methodName = "destroySynthesizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {
			Session session = getSession(0,locale);		
			session.teardown(0);
		} catch (SessionException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IOException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * The recording directory is removed before the recognizer session is torn down, and errors
	 * from either are only logged.
	 */
	public void destroyRecognizer(Locale locale)  {
		final String methodName = "destroyRecognizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {
			destroyRecordingDB();
			Session session = getSession(1,locale);		
			session.teardown(1);
		} catch (SessionException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IOException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		}
		TRACER.entry(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Sets up the recognizer media path, creates the recording directory that saved waveforms are
	 * written to, then sends SET-PARAMS selecting the NLSML model type that makeRecoEvent expects.
	 * A missing SET-PARAMS response is only logged.
	 */
	public void createRecognizer(Locale locale) throws ServiceUnavailableException {
		final String methodName = "createRecognizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {			
			Session session = getSession(1,locale);
			Message request = MessageFactory.createMessage();		
			Message response = session.setupRecognizer(mediaOutputURI.getHost(),mediaOutputURI.getPort(),codec);
			StringBuffer sb = new StringBuffer(64);
			if (response != null && getStatusCode(response.getStartLine())>400) {
				throw new SessionException(response.toString());
			}			
			createRecordingDB();			
			sb.append("SET-PARAMS").append(' ').append(mrcpRID++);
			sb.append(' ').append("MRCP/1.0");			
			request.setStartLine(sb.toString(),false);
			request.setHeader("vendor-specific-parameters",
					"com.ibm.voice.server.NLSMLModelType=\"x-ibm-si-quoted\"");
			response = session.send(1,request);
			if (response==null) {
				LOGGER.textMessage(sid,4L,CLASS_NAME,methodName,
						"Missing response:",response);
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		} catch (IOException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		}  catch (ParseException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceUnavailableException(e.getMessage());
		}
		TRACER.entry(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Creates the RTP player and its socket once per call; later calls return without change
	 * because player is already set. The socket is obtained before host resolution, so an unknown
	 * host leaves socket and player assigned but without a media sink.
	 */
	public void createAudioControl() throws ServiceUnavailableException {
		final String methodName = "createAudioControl";	
		TRACER.entry(sid,CLASS_NAME,methodName,mediaOutputURI);
		if (player==null) {
			String host = mediaOutputURI.getHost();
			int port = mediaOutputURI.getPort();
			InetAddress sink = null;
			
			audioCsocket  = RTPSocketFactory.getRTPSocket();
			player = new RTPPlayer(getName(),audioCsocket);
			player.setPlayerListener(this);
			
			try {
				sink = InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				throw new ServiceUnavailableException(e.getMessage());
			}
			player.setMediaSink(sink,port,codec);	
		}	
		TRACER.exit(sid,CLASS_NAME,methodName,player);
	}
	
	/**
	 * Closes the shared RTP socket and tears down the player, then the recorder and its directory
	 * if recording was ever set up.
	 */
	public void destroyAudioControl() {
		final String methodName = "destroyAudioControl";
		TRACER.entry(sid,CLASS_NAME,methodName);
		audioCsocket.close();
		player.teardown();
		if (recorder!=null) {
			recorder.tearDown();
			destroyRecordingDB();
		}			
		TRACER.exit(sid,CLASS_NAME,methodName);
	}

	/**
	 * Dispatches an MRCP server event on the receiving thread. The start line must hold at least
	 * the event name and request id. SPEAK-COMPLETE settles output items, RECOGNITION-COMPLETE
	 * fills the result slot, START-OF-SPEECH triggers barge-in on the output queue and
	 * SPEECH-MARKER records the marker; other events are ignored.
	 */
	public void handleEvent(Message msg) {
		final String methodName = "handleEvent";
		StringTokenizer st = new StringTokenizer(msg.getStartLine());		
		String event = st.nextToken();
		String requestID = st.nextToken();		
		TRACER.entry(sid,CLASS_NAME,methodName);
		TRACER.trace(sid,16L,CLASS_NAME,methodName,event,msg);		
		if (event.equals("SPEAK-COMPLETE")) {			
			// The completion-cause header is split into a numeric code and a reason word; for
			// example "0 normal" gives code 0 and completes only the item whose id matches the
			// request id, while codes 1 to 5 stop the whole output queue with an exception that
			// waitForOutput catches.
			StringTokenizer cc = new StringTokenizer(msg.getHeader("completion-cause"));
			int code = Integer.parseInt(cc.nextToken());
			String reason = cc.nextToken();			
			long reqId = -1l;
			try {
				// SPEAK requests are sent with the output item's id as request id, so this value
				// maps the event back to the item; an unparseable id leaves -1.
				reqId = Long.parseLong(requestID); 
			} catch (NumberFormatException nfe) {
				LOGGER.exception(sid,2L,CLASS_NAME,methodName,nfe);
			}
			switch (code) {
			case 0:
				oqControl.setOutputComplete(reqId);
				break;
			case 1:
				oqControl.stop(new BargeinOccurredException(code));
				break;
			case 2:
				ServiceStateError ae = new ServiceStateError(reason);				
				oqControl.stop(new OutputStoppedException(ae));
				break;
			case 3:
				NoResourceError nre = new NoResourceError(reason);
				oqControl.stop(new OutputStoppedException(nre));
				break;
			case 4:
				ServiceStateError sse = new ServiceStateError(reason);
				oqControl.stop(new OutputStoppedException(sse));
				break;
			case 5:
				UnsupportedLanguageError usle = new UnsupportedLanguageError(reason);
				oqControl.stop(new OutputStoppedException(usle));
				break;
			}
		} else if (event.equals("RECOGNITION-COMPLETE")) {
			try {
				StringTokenizer cc = new StringTokenizer(msg.getHeader("completion-cause"));
				int code = Integer.parseInt(cc.nextToken());
				String reason = cc.nextToken();
				// Each code leaves either an event for processRecoResult to route or an error it
				// will throw: code 0 carries NLSML to parse, codes 1 and 7 produce GrammarEvent id
				// 2, code 2 id 3, codes 3 and 8 id 4, and codes 4, 5, 6, 9 and 10 store errors.
				switch (code) {
				case 0:
					recoCompAgnt[0] = makeRecoEvent(msg);
					break;				
				case 1:
					recoCompAgnt[0] = makeRecoEvent(2);
					break;
				case 2:
					recoCompAgnt[0] = makeRecoEvent(3);
					break;
				case 3:
					recoCompAgnt[0] = new GrammarEvent(4);
					break;
				case 4:
					recoCompAgnt[0] = new NoResourceError(reason);
					break;
				case 5:
					recoCompAgnt[0] = new NoResourceError(reason);
					break;					
				case 6:
					recoCompAgnt[0] = new NoResourceError("MRCP Server:006:" + reason);	
					break;					
				case 7: 						
					recoCompAgnt[0] = makeRecoEvent(2);
					break;
				case 8: 					
					recoCompAgnt[0] = new GrammarEvent(4);
					break;					
				case 9: 					
					recoCompAgnt[0] = new NoResourceError(reason);
					break;
				case 10:
					recoCompAgnt[0] = new UnsupportedLanguageError(reason);
					break;
				// Unknown codes leave the slot empty, so recognize times out and reports a missing
				// result.
				default:
					LOGGER.textMessage(sid,2L,CLASS_NAME,methodName,
							"Unhandled Reco Error Code:",msg);					
				}
			} finally {
				// Notifying in finally wakes the recognize thread even when header parsing throws,
				// so it does not sit out the full rspcomp timeout.
				synchronized (recoCompAgnt) {
					recoCompAgnt.notify();	
				}	
			}
		} else if (event.equals("START-OF-SPEECH")) {
			// Stops the current bargeinable output; the resulting stop surfaces in waitForOutput
			// as a BargeinOccurredException.
			Output currOutput = oqControl.bargein();
			TRACER.trace(sid,16L,CLASS_NAME,methodName,"Bargein:",currOutput);
		} else if (event.equals("SPEECH-MARKER")) {
			markerName = msg.getHeader("speech-marker");
			// Holds the arrival time for now; the finally block of waitForOutput turns it into the
			// elapsed time since the marker.
			markerTime = System.currentTimeMillis();
 		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Called by the RTP player when a pre-recorded clip finishes, completing the output item with
	 * that id the same way SPEAK-COMPLETE does for TTS.
	 */
	public void audioOutputComplete(long reqId) {
		/*
		 * Signals completion of a pre-recorded audio play.
		 */
		final String methodName = "audioOutputComplete";	
		TRACER.entry(sid,CLASS_NAME,methodName);	
		oqControl.setOutputComplete(reqId);
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * vendorProps may be null when no vendor properties were set this turn, while vxmlProps is
	 * assumed present.
	 */
	private void clearTurnData() {
		vxmlProps.clear();
		if (vendorProps!=null) {
			vendorProps.clear();
		}
	}
	 /**
	  * Renders and plays the queued output in order and waits for it to finish. TTS items become
	  * SPEAK requests on the synthesizer session; runs of adjacent pre-recorded audio items (type
	  * 16) are played back-to-back on the RTP player. The listener sees each item selected, queued
	  * and completed, which is how BargeinRecoListener starts recognition mid-prompt. Barge-in
	  * returns normally, other stops rethrow the stored cause, and the queue is always cleared.
	  */
	 protected void waitForOutput(OutputListener wfol) throws ServiceStateError,UnsupportedLanguageError,NoResourceError {
		final String methodName = "waitForOutput";
		OutputQueueController.OQListIterator outputItems = oqControl.compileOutput();
		Output outputItem = null;
		Object outputData = null;
		Session session = null;
		Locale locale = null;
		Message request = null;
		Message response = null;
		int status = -1;
		StringBuffer sb = new StringBuffer(128);
		TRACER.entry(sid,CLASS_NAME,methodName,wfol);
		// Cleared per call so a marker from an earlier prompt is never reported against this
		// output.
		markerName = null;
		markerTime = -1l;
		try { 			
			while (outputItems.hasNext()) {
				outputItem = outputItems.next();
				outputData = outputItem.render();
				locale = outputItem.getLocale();
				wfol.outputSelected(outputItem);
				if (outputItem.getType()==16) {
					boolean isMoreAudio = true;	
					// Audio plays on a different channel from TTS, so whatever was sent before it
					// must finish first or the two would overlap; the iterator is stepped back to
					// wait for the previous item and forward again to return to the audio item.
					if (outputItems.hasPrevious()) {
						waitForOutput(wfol,outputItems.previous());
						outputItem = outputItems.next();
					}
					TRACER.trace(sid,16L,CLASS_NAME,methodName,"Pre-recorded audio:",((AudioOutput)outputItem).uri);
					// Plays consecutive audio items until a non-audio item or the end is reached;
					// on a non-audio item the iterator steps back so the outer loop picks it up
					// next, then all the audio just played is waited for.
					do {
						player.play((InputStream)outputItem.render(),outputItem.getID());
						wfol.outputQueued(outputItem);
						if (outputItems.hasNext()) {
							outputItem = outputItems.next();
							isMoreAudio = outputItem.getType()==16;
							if (!isMoreAudio) outputItem = outputItems.previous();
						} else {
							isMoreAudio = false;
						}
					} while (isMoreAudio);
					waitForOutput(wfol,outputItem);
				} else {
					String[] mps = (String[])outputData;		
					String ttsOutput = null;
					sb.setLength(0);
					// The output item's id, not mrcpRID, is used as request id so that
					// SPEAK-COMPLETE can find the item again.
					sb.append("SPEAK").append(' ').append(outputItem.getID());
					sb.append(' ').append("MRCP/1.0");			
					request = MessageFactory.createMessage();
					request.setStartLine(sb.toString(),false);
					request.setHeader("kill-on-barge-in",Boolean.toString(outputItem.isBargeinable()));
					request.setHeader("speech-language",_rfc1766(locale));
					request.setHeader("logging-tag",getName());
					sb.setLength(0);	
					// Several rendered fragments are sent as one multipart body. With two
					// fragments the body is a delimiter line, content-type and content-length
					// lines, a blank CRLF line and the first fragment's bytes; then a newline, the
					// delimiter and the second part's headers and bytes; and a final newline plus
					// delimiter. content-length counts all of these bytes.
					if (mps.length!=1) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
						request.setHeader("content-type",MRCPMessages.MULTIPART);
						for(int j=0;j<mps.length;j++) {
							ttsOutput = mps[j];
							byte[] ttsData = ttsOutput.getBytes(Settings.get("com.ibm.voice.server.vc.charset"));
							sb.append("&&&&EYECATCHER").append('\n');
							sb.append("content-type").append(": ");
							sb.append(getMediaType(ttsOutput)).append("; ").append(Settings.get("com.ibm.voice.server.vc.charset")).append('\n');
							sb.append("content-length").append(": ").append(ttsData.length).append('\n');
							sb.append("\r\n");
							baos.write(sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset")));
							baos.write(ttsData);
							sb.setLength(0);
							sb.append('\n');							
						}
						sb.append("&&&&EYECATCHER");
						baos.write(sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset")));
						request.setHeader("content-length",Integer.toString(baos.size()));
						request.setBody(baos.toByteArray());
						baos.close();
						baos = null;
					} else {					
						ttsOutput = mps[0];
						byte[] ttsData = ttsOutput.getBytes(Settings.get("com.ibm.voice.server.vc.charset"));	
						sb.append(getMediaType(ttsOutput)).append("; ").append(Settings.get("com.ibm.voice.server.vc.charset"));
						request.setHeader("content-type",sb.toString());
						request.setHeader("content-length",Integer.toString(ttsData.length));
						request.setBody(ttsData);					
					}
					session = getSession(0,locale);
					response = session.send(0,request);
					status = getStatusCode(response.getStartLine());						
					// A status of 400 or more rejects the whole queue; below that the item counts
					// as queued and waits for its SPEAK-COMPLETE.
					if (status>=400) {
						throw new ServiceStateError(response.toString());
					} else {					
						wfol.outputQueued(outputItem);
					}
				}
			}
			// Waits for the last handled item and everything before it; a null outputItem on an
			// empty queue makes this a no-op.
			waitForOutput(wfol,outputItem);
			TRACER.trace(sid,16L,CLASS_NAME,methodName,"Output Queue Emptied");
			outputItems.checkForStop();
		} catch (BargeinOccurredException boe) {
			TRACER.trace(sid,16L,CLASS_NAME,methodName,"BarginOccurredException",boe);
			// Barge-in is a normal end of output, so it returns without error; reason 2 stops the
			// synthesizer for the current item's locale and reason 3 stops the RTP player, and
			// other reasons need no stop request.
			switch (boe.getReasonCode()) {
			case 2:
				stopSynthesizer(outputItem.getLocale());
				break;
			case 3:
				player.stop();
				break;
			}
		} catch (OutputStoppedException ose) {
			TRACER.trace(sid,16L,CLASS_NAME,methodName,"OutputStoppedException",ose);
			// The current item's type decides which channel is stopped; the stored cause, if any,
			// is rethrown to the caller.
			if (outputItem.getType() == 16) {
				player.stop();
			} else {
				stopSynthesizer(outputItem.getLocale());
			}
			if (ose.getCause()!=null) {
			throw (ServiceStateError)ose.getCause();
			}
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new NoResourceError(e.getMessage());
		} catch (IOException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);
			throw new ServiceStateError(e.getMessage());
		}  catch (ParseException e) {
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);
			throw new ServiceStateError(e.getMessage());
		}  catch (SessionException e) {
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);
			throw new NoResourceError(e.getMessage());
		} catch (InterruptedException e) {
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
			throw new ServiceStateError(e.getMessage());
		} finally {
			// Every queued item is told the last speech marker name and its elapsed time, or null
			// time when none arrived; for a marker received 1500 ms before this block the time
			// reported is 1500.
			Long markerTimeL = null;
			OutputQueue oq = oqControl.getQueue();
			if (markerName!=null) {
				markerTime = System.currentTimeMillis() - markerTime;
				markerTimeL = Long.valueOf(markerTime);
			}
			for (int i=0;i<oq.size();i++) {
				outputItem = (Output)oq.get(i);
				outputItem.notifyEventListener(markerName,markerTimeL);
			}
			oqControl.clear();			
		}
		TRACER.exit(sid,CLASS_NAME,methodName,wfol);
	}
	
	/**
	 * Walks the queue from the item after the completed cursor up to targetItem, waiting for each
	 * incomplete item for up to rspcomp and reporting each to the listener as completed, even on
	 * timeout. With completed cursor 1, queue size 4 and target at index 3, items 2 and 3 are
	 * checked. If the cursor runs past the queue, the target itself is the only item checked.
	 */
	private void waitForOutput(OutputListener wfol,Output targetItem) throws InterruptedException {
		final String methodName = "waitForOutput";
		TRACER.entry(sid,CLASS_NAME,methodName,targetItem);
		if (targetItem!=null) {
			Output currItem = null;
			OutputQueue oq = oqControl.getQueue();
			int oqSize = oq.size();
			int oqCursor = oqControl.getCompletedCursor();		
			do {
				oqCursor++;				
				if (oqCursor>=oqSize) {
					currItem = targetItem;
				} else {				
					currItem = (Output)oq.get(oqCursor);
				}
				if (!currItem.isComplete()) {
					// Completion is checked again under the item's lock so a notify that lands
					// between the first check and wait is not missed.
					synchronized(currItem) {
						if (!currItem.isComplete()) {
							currItem.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
						}
					}
					if (!currItem.isComplete()) {
						LOGGER.textMessage(sid,2L,CLASS_NAME,methodName,
										   "Wait for Output Item Failed:",currItem);
					}
				}
				wfol.outputCompleted(currItem);
			} while (targetItem!=currItem);
		}			
		TRACER.exit(sid,CLASS_NAME,methodName,targetItem);	
	}	
	
	/**
	 * Runs speech or DTMF recognition for one turn. Output is flushed first; if barge-in already
	 * started recognition with timers off, the timers are started now, otherwise a RECOGNIZE with
	 * timers on is sent. The thread then waits on recoCompAgnt for handleEvent or stopRecognizer
	 * to fill the slot and dispatches the result.
	 */
	private final void recognize(String inputMode) throws SessionException,
														  ParseException, 
														  IllegalArgumentException,
														  UnknownHostException,
														  IOException,
														  ServiceStateError {
		Session session = null;
		Boolean isTimersStarted = null;
		final String methodName = "recognize";
		TRACER.entry(sid,CLASS_NAME,methodName,inputMode);
		/*
		 * Flush queued output, starting recognition early where barge-in is allowed.
		 */		
		waitForOutput(bargeinListener.setInputMode(inputMode));
		// Reaching the final branch means barge-in recognition failed; its stored exception is
		// rethrown here.
		if (bargeinListener.isRecognitionStarted()) {			
			// If ASR is still running it was started to support barge-in, no stop/start required here.
 			isTimersStarted = Boolean.FALSE;
 			session = bargeinListener.getRecognitionSession();
		} else if (!bargeinListener.isRecognitionFailed()) {
			isTimersStarted = Boolean.TRUE;
			session = startRecognition(inputMode,isTimersStarted);
		} else {
			// There was an error associated with the recognition restart to support bargein processing
			bargeinListener.throwRecognitionFailure();
		}				
		// Timers are skipped if a result already arrived during the prompt, since the recognition
		// is over and the wait below returns at once.
		if (recoCompAgnt[0]==null && isTimersStarted.equals(Boolean.FALSE)) {
			startRecognitionTimers(session);
		}
		synchronized (recoCompAgnt) {	
			if (recoCompAgnt[0]==null) {
				try {	
					// One bounded wait; an empty slot afterwards makes processRecoResult throw
					// "Missing result".
					recoCompAgnt.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
	        	} catch (InterruptedException ie) {
	        		if (recoCompAgnt[0]==null) {
	        			LOGGER.exception(sid,2L,CLASS_NAME,methodName,ie);
	        		}
	        	}
			} 
		}						
		processRecoResult();
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Routes the result left in recoCompAgnt: speech GrammarEvent ids 1 and 2 with an utterance go
	 * to the listener of the matching grammar, id 2 without an utterance and ids 3 and 4 go to the
	 * global rejection listener, and DTMFEvent id 1 goes to the grammar's listener while 2 and 3
	 * go to the global one. Anything else in the slot is an error stored by handleEvent and is
	 * thrown. Exact class comparison is used, so subclasses of the event types fall to the throw
	 * branch.
	 */
	private void processRecoResult() {
		final String methodName = "processRecoResult";
		TRACER.entry(sid,CLASS_NAME,methodName,recoCompAgnt);
		if (recoCompAgnt[0]==null) {
			throw new ServiceStateError("Missing result from recognition process");
		} else {
			if (recoCompAgnt[0].getClass() == GrammarEvent.class) {
				GrammarEvent ge = (GrammarEvent)recoCompAgnt[0];
				GrammarListener gl = null;
				switch (ge.getId()) {
				case 1:
					gl = (GrammarListener)((GrammarKey)ge.getSource()).listener;
					break;
				case 2:
					if (ge.getUtterance()!=null) {
						gl = (GrammarListener)((GrammarKey)ge.getSource()).listener;
					} else {
						gl = (GrammarListener)globalRejectL;					
					}
					break;
				case 3:
				case 4:
					gl = (GrammarListener)globalRejectL;
				}
				gl.speechInput(ge);
			} else {			
				if (recoCompAgnt[0].getClass() == DTMFEvent.class) {
					DTMFEvent de = (DTMFEvent)recoCompAgnt[0];
					DTMFListener dl = null;
					switch (de.getId()) {
					case 1:
						dl = (DTMFListener)((GrammarKey)de.getSource()).listener;
						break;
					case 2:
						dl = (DTMFListener)globalRejectL;						
						break;
					case 3:
						dl = (DTMFListener)globalRejectL;
						break;
					}
					dl.dtmfInput(de);
				} else {				
					throw (ServiceStateError)recoCompAgnt[0];		
				}
			}
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Records one utterance into the recorder's file. Media is redirected to the recorder, an
	 * optional beep and any queued prompts are played, then the recorder runs until its listener
	 * signals or maxtime passes. The result is reported as an AudEvent with id 5 for normal
	 * completion, 6 when interrupted and 7 for no input.
	 */
	private void record() throws ServiceUnavailableException {	
		boolean isMaxtimeReached = false;		
		int ev_id = 5;
		AudEvent audEvent = null;
		final String methodName = "record";
		URI inviteTo = recorder.getMediaInputURI();
		boolean isDTMFterm = getPropertyAsBoolean("dtmfterm");
		TRACER.entry(sid,CLASS_NAME,methodName,inviteTo);
		reInvite(inviteTo);
		recorder.setDTMFterm(isDTMFterm);
		recorder.setNoInputTimeout(Integer.parseInt(getProperty("timeout")));		
		if (recorder.doABeep()) {
			// The beep stream is shared across recordings, so it is rewound before each play to
			// start from its first byte.
			beep.reset();
			qAudio(Media.BEEP_RESOURCE_NAMES[codec],NO_INTEREST_BEEP_LISTENER,(short)0,beep);
		}
		waitForOutput();
		// All waits are on recorderAgent's monitor: up to 1000 ms before starting, then up to
		// maxtime for the recording to end. If the recorder is still in state 2 with zero bytes at
		// that point, it is stopped, maxtime is flagged, and one more rspcomp wait allows the
		// final notification.
		synchronized (recorderAgent) {
			try  {
				recorderAgent.wait(1000l);
				TRACER.trace(sid,16L,CLASS_NAME,methodName,"Starting Recorder");
				recorder.start();
				recorderAgent.wait(recorder.getMaxtime());
				if (recorder.getState()==2 && recorderAgent.size == 0) {
					recorder.stop();
					isMaxtimeReached = true;
					recorderAgent.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
				}
			} catch (InterruptedException e) {
				ev_id = 6;
				recorder.stop();
			}
		}		
		if (recorderAgent.noinput) {
			ev_id = 7;
		}
		audEvent = new AudEvent(get(1,null),
								ev_id,
								recorder.getURI(),
								new RecordInfo(recorderAgent.duration,recorderAgent.size,isMaxtimeReached));
		recorder.getAudListener().audioEvent(audEvent);
		if (isDTMFterm && recorderAgent.dtmfterm!= '\u0080') {
			GrammarKey gk = new GrammarKey(999,0,null,null,null,null,1.0f);
			DTMFEvent de = new DTMFEvent(gk,1,Character.toString(recorderAgent.dtmfterm),null);
			((DTMFListener)globalRejectL).dtmfInput(de);
		}
		TRACER.exit(sid,CLASS_NAME,methodName,audEvent);
	}
	
	/**
	 * Builds the recorder on the player's RTP socket with the payload types and codec from call
	 * setup, and prepares the beep audio for that codec. The recording directory is created first
	 * because the recorder writes into it.
	 */
	private void setUpRecorder() throws ServiceStateError,ServiceException {
		final String methodName = "setUpRecorder";
		TRACER.entry(sid,CLASS_NAME,methodName,recordingDB);
		try {
			createRecordingDB();
			recorderAgent = new RecorderListener(sid);
			recorder = new RTPRecorder(getName(),audioCsocket);
			recorder.setRecordingDB(recordingDB);
			recorder.setRTPRecorderListener(recorderAgent);		
			recorder.setCNPayloadType(cnPT);
			recorder.setDTMFPayloadType(dtmfPT);
			recorder.setCodec(codec);
			beep = new ByteArrayInputStream(Media.getBeep(codec));
		} catch (IOException ioe) {
			throw new ServiceException(ioe.getMessage());
		}
		TRACER.exit(sid,CLASS_NAME,methodName,recorder);
	}
	
	/**
	 * Maps a saved-utterance URI to its file. For "ibmvar:savewave:file:/c/s/savewave1.2?m" the
	 * prefix and the text from the last '?' are removed, leaving "file:/c/s/savewave1.2". The uri
	 * must contain '?', and only existing files inside the recording directory are opened;
	 * anything else gives FileNotFoundException.
	 */
	private InputStream getSaveWaveRecording(String uri) throws FileNotFoundException {
		final String methodName = "getSaveWaveRecording";
		InputStream is = null;
		int queryPos = uri.lastIndexOf('?');
		String fileURI = uri.substring(IBMSAVEWAVEURI.length(),queryPos);
		File f = null;
		TRACER.entry(sid,CLASS_NAME,methodName,uri);
		f = new File(URI.create(fileURI));
		if (f.exists() && isInRecordingDB(f)) {
			is = new FileInputStream(f);
		} else {
			throw new FileNotFoundException("No waveform matching uri:" + uri);
		}
		TRACER.exit(sid,CLASS_NAME,methodName,f);
		return is;
	}
	
	/**
	 * Compares canonical paths so that ".." segments and links cannot escape the directory, and
	 * adds a trailing separator so a base of "/cache/ab" does not accept "/cache/abc/x". With no
	 * recording directory nothing qualifies.
	 */
	private boolean isInRecordingDB(File f) throws FileNotFoundException {
		if (recordingDB == null) {
			return false;
		}
		try {
			String base = recordingDB.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}
	
	private void stopOutput() {
		final String methodName = "stopOutput";
		TRACER.entry(sid,CLASS_NAME,methodName);
		oqControl.stop();	
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Only the locale of the most recently added grammar is stopped, matching the locale
	 * startRecognition uses for the turn.
	 */
	private void stopInput() {
		final String methodName = "stopInput";
		TRACER.entry(sid,CLASS_NAME,methodName);
		if (recorder!=null) {
			recorder.stop();
		}
		if (!grammarStack.isEmpty()) {
			stopRecognizer(((GrammarKey)grammarStack.get(grammarStack.size()-1)).locale);
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Sends STOP to the synthesizer session for the locale; failures and error statuses are only
	 * logged so output shutdown always completes.
	 */
	private void stopSynthesizer(Locale locale)  {
		StringBuffer sb = new StringBuffer(64);
		Message request = MessageFactory.createMessage();				
		Message response = null;
		Session session = null;
		final String methodName = "stopSynthesizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {
			session = getSession(0,locale);
			sb.append("STOP").append(' ').append(mrcpRID++);
			sb.append(' ').append("MRCP/1.0");			
			request.setStartLine(sb.toString(),false);
			request.setHeader("logging-tag",getName());
			response = session.send(0,request);
			if (response!=null) {
				if (getStatusCode(response.getStartLine())>400) {
					LOGGER.textMessage(sid,2L,CLASS_NAME,methodName,
									   "Failed TTS stop request:",response);
				} 
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
		} catch (IOException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
		} catch (ParseException e) {	
			LOGGER.exception(sid,2L,CLASS_NAME,methodName,e);	
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Sends STOP to the recognizer and, under the result-slot lock, stores a GrammarEvent with id
	 * 3 and notifies, so a waiting recognize wakes at once and its result goes to the global
	 * rejection listener. The stored event overwrites any earlier result in the slot.
	 */
	private void stopRecognizer(Locale locale)  {
		StringBuffer sb = new StringBuffer(64);
		Message request = MessageFactory.createMessage();				
		Message response = null;
		Session session = null;
		final String methodName = "stopRecognizer";
		TRACER.entry(sid,CLASS_NAME,methodName,locale);
		try {
			session = getSession(1,locale);
			sb.append("STOP").append(' ').append(mrcpRID++);
			sb.append(' ').append("MRCP/1.0");
			request.setStartLine(sb.toString(),false);
			request.setHeader("logging-tag",getName());
			synchronized (recoCompAgnt) {
				response = session.send(1,request);
				if (response!=null) {
					if (getStatusCode(response.getStartLine())>400) {
						LOGGER.textMessage(sid,2L,CLASS_NAME,methodName,
										   "Failed ASR stop request:",response);
					} 
				}
				recoCompAgnt[0] = makeRecoEvent(3);				
				recoCompAgnt.notify();
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (UnknownHostException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IOException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (ParseException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		}
		
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Starts the no-input timers of a recognition that was begun with timers off during
	 * bargeinable output; failures are logged at level 4 and not rethrown.
	 */
	private void startRecognitionTimers(Session session) {
		Message request = MessageFactory.createMessage();				
		Message response = null;
		StringBuffer sb = new StringBuffer(64);
		final String methodName = "startRecognitionTimers";
		TRACER.entry(sid,CLASS_NAME,methodName,session);
		try {
			sb.append("RECOGNITION-START-TIMERS").append(' ').append(mrcpRID++);
			sb.append(' ').append("MRCP/1.0");
			request.setStartLine(sb.toString(),false);
			request.setHeader("logging-tag",getName());
			response = session.send(1,request);
			if (response==null) {
				LOGGER.textMessage(sid,4L,CLASS_NAME,methodName,
						"Missing response:",response);
			}
		} catch (SessionException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (IllegalArgumentException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		} catch (ParseException e) {	
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);	
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Starts recognition for the turn and returns its session, or null when a result was already
	 * waiting. The language and session come from the most recently added grammar, so grammarStack
	 * must not be empty. The body lists the content ids of active grammars whose mode is enabled
	 * by inputMode, newest first, one per line.
	 */
	private Session startRecognition(String inputMode,Boolean startTimers) throws SessionException, 
																				  IllegalArgumentException,
																				  UnknownHostException,
																				  IOException,
																				  ParseException {
		StringBuffer sb = new StringBuffer(64);
		Message request = MessageFactory.createMessage();
		Message response = null;
		Session session = null;
		int gCount = grammarStack.size();		
		GrammarKey gk = null;
		GrammarKey turnLang  = null;
		byte[] gListAsBytes = null;
		// Index 0 enables grammars of mode 0 and index 1 those of mode 1; "dtmf voice" gives
		// {true,true} and "voice" gives {true,false}. A grammar's mode must be 0 or 1 to index
		// this array.
		boolean[] inputModes = {inputMode.indexOf("voice")>-1,inputMode.indexOf("dtmf")>-1};
		final String methodName = "startRecognition";
		TRACER.entry(sid,CLASS_NAME,methodName,startTimers);
		// Clears any earlier result before starting, so a value found in the slot later belongs to
		// this recognition or to a stop.
		recoCompAgnt[0] = null;
		turnLang = (GrammarKey)grammarStack.get(gCount-1);
		session = getSession(1,turnLang.locale);
		reInvite(session.getRecoMediaSinkURI());
		sb.append("RECOGNIZE").append(' ').append(mrcpRID++);
		sb.append(' ').append("MRCP/1.0");
		request.setStartLine(sb.toString(),false);				
		sb.setLength(0);
		sb.append(MRCPMessages.URILIST_MIME_TYPE).append("; ").append("charset=").append(Settings.get("com.ibm.voice.server.vc.charset"));
		request.setHeader("content-type",sb.toString());
		request.setHeader("speech-language",turnLang.xmlLang);
		request.setHeader("sensitivity-level",pMap("sensitivity-level"));
		request.setHeader("speed-vs-accuracy",pMap("speed-vs-accuracy"));
		request.setHeader("n-best-list-length",pMap("n-best-list-length"));
		request.setHeader("no-input-timeout",pMap("no-input-timeout"));
		request.setHeader("recognition-timeout",pMap("recognition-timeout"));
		request.setHeader("save-waveform",pMap("save-waveform"));
		request.setHeader("speech-complete-timeout",pMap("speech-complete-timeout"));
		request.setHeader("speech-incomplete-timeout",pMap("speech-incomplete-timeout"));
		request.setHeader("dtmf-interdigit-timeout",pMap("dtmf-interdigit-timeout"));
		request.setHeader("dtmf-term-char",pMap("dtmf-term-char"));
		request.setHeader("dtmf-term-timeout",pMap("dtmf-term-timeout"));
		request.setHeader("confidence-threshold",pMap("confidence-threshold"));
		request.setHeader("accept-charset",Settings.get("com.ibm.voice.server.vc.charset"));		
		request.setHeader("recognizer-start-timers",startTimers.toString());
		request.setHeader("logging-tag",getName());
		// Vendor properties are joined as name="value" pairs separated by "; ", for example a="1";
		// b="2".
		if (vendorProps!=null) {			
			String[] names = new String[vendorProps.size()];
			vendorProps.keySet().toArray(names);
			sb.setLength(0);
			for (int i=0;i<names.length;i++) {
				sb.append(names[i]).append('=').append('"').append(vendorProps.get(names[i])).append('"');
				if (i+1<names.length) sb.append("; ");
			}
			request.setHeader("vendor-specific-parameters",sb.toString());
		}			
		sb.setLength(0);
		for (int i=gCount-1;i>-1;i--) {
			gk = (GrammarKey)grammarStack.get(i);
			if (gk.isActive && inputModes[gk.mode]) {
				sb.append(gk.contentID).append('\n');
			}			
		}
		gListAsBytes = sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset"));
		request.setHeader("content-length",Integer.toString(gListAsBytes.length));
		request.setBody(gListAsBytes);
		// The slot is checked under the same lock stopRecognizer uses, so a stop that lands during
		// request building is processed here instead of starting a recognition that nothing would
		// stop.
		synchronized (recoCompAgnt) {
			if (recoCompAgnt[0]!=null) {
				processRecoResult();
				return null;
			} else {
				response = session.send(1,request);
				if (response!=null) {
					switch (getStatusCode(response.getStartLine())) {
					case 200:
						break;
					case 401:
					case 402:
					case 403:
					case 404:
					case 405:
					case 406:
						throw new ServiceStateError(response.getStartLine());
					case 407:						
						throw new UnsupportedLanguageError(response.getStartLine());
					case 408:
						throw new UnsupportedLanguageError(response.getStartLine());
					case 409:
						throw new UnsupportedLanguageError(response.getStartLine());
					default:
						throw new ServiceStateError(response.getStartLine());
					}
				}  else {
					throw new ServiceStateError("Missing Server Response for RECOGNIZE");
				}
			}
		}
		TRACER.exit(sid,CLASS_NAME,methodName);
		return session;
	}
	
	/**
	 * Parses the NLSML body of a successful RECOGNITION-COMPLETE. The first interpretation decides
	 * the mode and the grammar: mode 1 gives a GrammarEvent with an n-best array of utterances,
	 * confidences and semantic scripts, id 2 when it is a nomatch and 1 otherwise; any other mode
	 * gives a DTMFEvent from the first interpretation. A parse failure is logged and returns null,
	 * which recognize reports as a missing result.
	 */
	private final EventObject makeRecoEvent(Message msg) {
		Object o = null;
		ByteArrayInputStream nlsml = new ByteArrayInputStream(msg.getBody());
		final String methodName = "makeRecoEvent";
		TRACER.entry(sid,CLASS_NAME,methodName);
		try {						
			NLSMLInterpretation[] results = nlsmlProcessor.process(nlsml);			
			NLSMLInput bestGuess = results[0].getInput();
			int mode = bestGuess.getMode();
			String contentID = results[0].getGrammar();
			GrammarKey source = null;			
			// Searches newest first; if no content id matches, the loop ends on the oldest
			// grammar, which then becomes the source.
			for (int i=grammarStack.size()-1;i>-1;i--) {
				source = (GrammarKey)grammarStack.get(i);// Reverse order search
				if (source.contentID.equals(contentID)) {
					break;
				}
			}
			if (mode == 1) {
				String[] utterance = new String[results.length];
				float[] confidenceLevel = new float[results.length];
				String[] siScript = new String[results.length];
				String waveformURL = msg.getHeader("waveform-url");
				for (int i=0;i<results.length;i++) {
					utterance[i] = results[i].getInput().getContent();
					confidenceLevel[i] = results[i].getInput().getConfidence();
					siScript[i] = makeEcmaScript(results[i].getSemantic());
				}
				o = new GrammarEvent(source,
									 bestGuess.isNomatch()?
									 2:1,
									 utterance,
									 confidenceLevel,
									 siScript);
				// A non-empty waveform-url header means the server saved the utterance, so it is
				// copied into the recording directory and attached to the event.
				if (waveformURL!=null && !waveformURL.equals("")) {
					processWaveform(waveformURL,(GrammarEvent)o);
				}
			} else {
				o = new DTMFEvent(source,
						 1,
						 bestGuess.getContent(),
						 makeEcmaScript(results[0].getSemantic()));
			}	
		} catch (NLSMLException e) {			
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);
		}
		TRACER.exit(sid,CLASS_NAME,methodName,o);
		return (EventObject)o;
	}	
	
	/**
	 * Builds an event with only an id and no source or utterance, which processRecoResult routes
	 * to the global rejection listener.
	 */
	private final EventObject makeRecoEvent(int id) {
		EventObject eo = null;
		final String methodName = "makeRecoEvent(id)";
		TRACER.entry(sid,CLASS_NAME,methodName);
		eo = new GrammarEvent(id);
		TRACER.exit(sid,CLASS_NAME,methodName);
		return eo;
	}	
	
	/**
	 * Fetches the saved utterance through the control service's resource resolver, converts it
	 * from the call codec to the media type named by the "recordutterancetype" property, and
	 * stores it as a temp file in the recording directory. The file name ends with the media type
	 * index, and the URI set on the event is the savewave prefix, the file URI, '?' and the media
	 * type name, which getSaveWaveRecording later reverses. Failures are logged and leave the
	 * event without audio details.
	 */
	private final void processWaveform(String waveformURL,GrammarEvent ge) {
		final String methodName = "processWaveForm";	
		TRACER.entry(sid,CLASS_NAME,methodName);
		InputStream is = null;
		OutputStream os = null;
		try {			
			CtrlServiceImpl ctrl = (CtrlServiceImpl)get(4,null);			
			int mediaType = Media.isSupportedMediaType(getProperty("recordutterancetype"));
			is = ctrl.rr.resolveResource(null,waveformURL,"audio/*",null,new Hashtable(9));			
			File recording = File.createTempFile(SAVEWAVE,"." + mediaType,recordingDB);			
			os = Media.filterAudio(new BufferedOutputStream(new FileOutputStream(recording)),codec,mediaType);
			// Reads at least 1024 bytes per pass, more when the stream reports more available.
			byte[] buffer = new byte[Math.max(is.available(),1024)];
			int read = -1;
			while ((read = is.read(buffer))!=-1) os.write(buffer,0,read);
			is.close(); is = null; os.close(); os = null;
			// Duration is the file length divided by 8; a 16000-byte file gives 2000.
			ge.setAudioDuration(Integer.valueOf((int)(recording.length()/8L)));
			ge.setAudioSize(Integer.valueOf((int)recording.length()));				
			ge.setAudioURI(IBMSAVEWAVEURI + recording.toURI() + "?" + Media.MEDIATYPE_LIST[mediaType]);
		} catch (ServiceUnavailableException e1) {
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e1);
		} catch (ResourceException e) {
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);
		} catch (FileNotFoundException e) {
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);
		} catch (IOException e) {
			LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);
		} finally {
			try {
				if (is!=null) is.close();
				if (os!=null) os.close();
			} catch (IOException e) {
				LOGGER.exception(sid,4L,CLASS_NAME,methodName,e);
			}
		}
		TRACER.exit(sid,CLASS_NAME,methodName,ge);
	}
	
	/**
	 * Creates the directory once per platform lifetime, under the recordcache setting; failure to
	 * create it is logged but not thrown, so later writes into it fail instead.
	 */
	private final void createRecordingDB() {
		final String methodName = "createRecordingDB";
		TRACER.entry(sid,CLASS_NAME,methodName);
		if (recordingDB == null) {
			recordingDB = new File(Settings.get("com.ibm.voice.server.vc.recordcache")+OSIDP(getName()));
			if (!recordingDB.isDirectory() && !recordingDB.mkdirs()) {
				String msg = "Unable to create recording dir:" + recordingDB.getAbsolutePath();
				LOGGER.textMessage(sid,4L,CLASS_NAME,methodName,msg);
			}
		}
		TRACER.exit(sid,CLASS_NAME,methodName,recordingDB);	
	}
	
	/**
	 * Deletes the files one level deep and then the directory, unless the saveRecordings system
	 * property is true, in which case the directory and its field are both kept.
	 */
	private final void destroyRecordingDB() {
		File[] records = null;
		final String methodName = "destroyRecordingDB";
		TRACER.entry(sid,CLASS_NAME,methodName,recordingDB);
		if (Boolean.getBoolean("com.ibm.voice.server.vc.saveRecordings")) {
			return;
		}
		if (recordingDB != null) {			
			records = recordingDB.listFiles();
			if (records!=null) {
				for (int i=0;i<records.length;i++) {
					records[i].delete();
				}
			}
			recordingDB.delete();
			recordingDB = null;	
		}		
		TRACER.exit(sid,CLASS_NAME,methodName);	
	}
	
	private void reInvite(URI reinviteDestination) {
		final String methodName = "reInvite";
		TRACER.entry(sid,CLASS_NAME,methodName,reinviteDestination);
		// Compared by reference, so only the same URI object skips the call manager; an equal but
		// distinct URI object still causes a re-invite.
		if (reinviteDestination!=currMediaSink) {
			currMediaSink = reinviteDestination;
			ccm.setMediaInputURI(currMediaSink);
		}
		TRACER.entry(sid,CLASS_NAME,methodName);
	}
	
	/**
	 * Wraps the NLSML semantic text in a self-invoking script: "{a:1}" becomes "function evalSI ()
	 * { var si = {a:1}; return si;}; evalSI ();".
	 */
	private String makeEcmaScript(String semantic) {		
		StringBuffer ecmaScript = new StringBuffer(ECMA_FUNC_PROLOGUE);
		ecmaScript.append(semantic);
		ecmaScript.append(ECMA_FUNC_EPILOGUE);
		return ecmaScript.toString();
	}
	
	/**
	 * OutputListener used during recognize to start recognition, with timers off, as soon as a
	 * bargeinable prompt is about to play with nothing still pending ahead of it. It holds the
	 * started session or the exception from the attempt so that recognize can continue or rethrow
	 * once output is done.
	 */
	final class BargeinRecoListener implements OutputListener {
		
		private boolean isRecoRunning;
		private String inputMode;
		private Throwable throwable;
		private Session session;
		/**
		 * Items selected but not yet completed, in queue order; recognition starts only when its
		 * head is bargeinable.
		 */
		private ArrayList pendingOutput;
		
		BargeinRecoListener() {
			pendingOutput =  new ArrayList(9);
			setInputMode(null);
		}
			
		/**
		 * Resets all per-turn state and returns this listener so recognize can pass it straight to
		 * waitForOutput.
		 */
		BargeinRecoListener setInputMode(String inputMode) {
			this.inputMode = inputMode;
			isRecoRunning = false;
			throwable = null;
			session = null;
			pendingOutput.clear();
			return this;
		}
		
		boolean isRecognitionFailed() {
			if (throwable!=null) {
				return true;
			} else {
				return false;
			}
		}		
		
		boolean isRecognitionStarted() {
			return isRecoRunning;
		}
		
		Session getRecognitionSession() {
			return session;
		}
		
		Throwable getRecognitionFailure() {
			return throwable;
		}
		
		/**
		 * Rethrows the stored exception with its own type when it is one of the declared types,
		 * matched by exact class; any other exception is wrapped in a SessionException. With
		 * nothing stored it returns quietly.
		 */
		void throwRecognitionFailure() throws SessionException, 
											  ParseException, 
											  IllegalArgumentException,
											  UnknownHostException,
											  IOException,
											  ServiceStateError {
			if (throwable==null) {
				return;
			}
			if (throwable.getClass() == SessionException.class) {
				throw (SessionException) throwable;
			} 
			if (throwable.getClass() == ParseException.class) {
				throw (ParseException) throwable;
			} 
			if (throwable.getClass() == IllegalArgumentException.class) {
				throw (IllegalArgumentException) throwable;
			} 
			if (throwable.getClass() == UnknownHostException.class) {
				throw (UnknownHostException) throwable;
			} 
			if (throwable.getClass() == IOException.class) {
				throw (IOException) throwable;
			} 
			if (throwable.getClass() == ServiceStateError.class) {
				throw (ServiceStateError) throwable;
			} else {
				throw new SessionException(throwable);
			}
		}
		
	    public void outputSelected(Output o) {
	    	final String methodName = "outputSelected";
	    	TRACER.entry(sid,CLASS_NAME,methodName,o);
	    	// Starting here covers a bargeinable first prompt. For a queue of a non-bargeinable
	    	// prompt A then a bargeinable B: A is not bargeinable, so pending becomes [A]; B is
	    	// selected while pending is not empty, so pending becomes [A,B] and nothing starts
	    	// yet.
	    	if (o.isBargeinable() && !isRecoRunning && pendingOutput.isEmpty()) {
	    		try {
	    			session = startRecognition(inputMode,Boolean.FALSE);
	    			isRecoRunning = true;
	    		} catch (Exception e) {
	    			throwable = e;
	    		}
	    	}
	    	pendingOutput.add(o);
	    	TRACER.exit(sid,CLASS_NAME,methodName);
	    }
	    
	    public void outputQueued(Output o) {
	    	
	    }
	    
	    public void outputCompleted(Output o) {
	    	final String methodName = "outputCompleted";
	    	TRACER.entry(sid,CLASS_NAME,methodName,o);
	    	pendingOutput.remove(o);
	    	// Continuing that example, when A completes pending becomes [B]; B is bargeinable and
	    	// recognition starts now, so the caller can barge in on B.
	    	if (!isRecoRunning && !pendingOutput.isEmpty()) {
	    		o = (Output)pendingOutput.get(0);
	    		if (o.isBargeinable()) {
	    			try {
	    				session = startRecognition(inputMode,Boolean.FALSE);
	    				isRecoRunning = true;
	    			} catch (Exception e) {
	    				throwable = e;
	    			}
	    		}
	    	}
	    	TRACER.exit(sid,CLASS_NAME,methodName);
	    }
	        
	    public String toString() {
	    	StringBuffer sb = new StringBuffer("[BargeinRecoListener ");
	    	sb.append("(isRecoRunning=").append(isRecoRunning).append(") ");
	    	sb.append("(throwable=").append(throwable).append(") ");
	    	sb.append("(inputMode=").append(inputMode).append(") ");
	    	sb.append("(pendingOutput=").append(pendingOutput).append(") ");
	    	return sb.toString();
	    }    
	}

	/**
	 * Receives the event of the beep played before recording, which needs no handling.
	 */
	private static final AudListener NO_INTEREST_BEEP_LISTENER = 
		new AudListener() { public void audioEvent(AudEvent event) {} };
	
	/**
	 * Used by waitForOutput() when output is played without any recognition in the same turn.
	 */
	private static final OutputListener OUTPUT_ONLY_LISTENER = 
		new OutputListener() { 
		public void outputSelected(Output o) {}	
		public void outputQueued(Output o) {}
		public void outputCompleted(Output o) {}
		public String toString() { return "OutputOnlyListener"; }
	};
	
	final static String IBMVAR = "ibmvar:";
	private static final String CLASS_NAME = "MRCPPlatform";
	private static final String ECMA_FUNC_PROLOGUE = "function evalSI () { var si = ";
	private static final String ECMA_FUNC_EPILOGUE = "; return si;}; evalSI ();";
	private static final String SAVEWAVE = "savewave";
	/**
	 * Prefix of saved-utterance URIs, "ibmvar:savewave:", written by processWaveform and
	 * recognized by getRecording.
	 */
	private static final String IBMSAVEWAVEURI = IBMVAR + SAVEWAVE + ":";
	
	protected CallControlManager ccm;
	protected Map exitValue;
	protected Map cntrConfig;
	protected OutputQueueController oqControl;
	protected ArrayList grammarStack;
	/**
	 * One-element slot holding the latest recognition result or error; it is also the monitor that
	 * recognize waits on and that handleEvent and stopRecognizer notify.
	 */
	protected Object[] recoCompAgnt;
	
	private int codec;
	private int cnPT;
	private int dtmfPT;
	private HashMap[] servicesByProviderType = null;
	private URI mediaOutputURI;
	private String markerName;
	/**
	 * Holds the marker's arrival time in milliseconds until waitForOutput ends, then the elapsed
	 * time since that arrival; -1 means none.
	 */
	private long markerTime;
	private DatagramSocket audioCsocket;
	private RTPPlayer player;
	private RTPRecorder recorder;
	private DisconnectListener hangupListener;
	private ByteArrayInputStream beep;
	private RecorderListener recorderAgent;
	/**
	 * Counter for MRCP request ids other than SPEAK; it is incremented without synchronization.
	 */
	private int mrcpRID;
	private EventListener globalRejectL;
	private NLSMLProcessor nlsmlProcessor;
	private File recordingDB;
	private BargeinRecoListener bargeinListener;
	/**
	 * Last URI sent to the call manager as media input; reInvite skips the call when the same
	 * object is passed again.
	 */
	private URI currMediaSink;
	/**
	 * True between _setCallControlManager and hangup or reset; waitForInput does nothing while it
	 * is false.
	 */
	private boolean isCallConnected;	
}
