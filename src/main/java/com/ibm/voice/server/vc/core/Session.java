/*
 * The constructor connects and starts the reader at once, so responses can arrive before any
 * request is sent. A request takes the next CSeq, writes under the lock on out, then waits on the
 * responses map, which the reader fills by CSeq. closed is set by close or by the reader's end,
 * and it wakes every waiter. Each resource's SETUP stores an RTSP session id, and later ANNOUNCE
 * and TEARDOWN requests carry it. MRCP requests travel inside ANNOUNCE bodies, and their responses
 * are parsed back out.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One RTSP connection to the speech server carrying MRCP v1 for its synthesizer (type 0) and
 * recognizer (type 1). A reader thread takes the responses for the waiting senders and answers the
 * server's ANNOUNCEs; their MRCP events go to the context's handleEvent on a single dispatch
 * thread, because a sender may hold the lock that handleEvent needs.
 */
final class Session implements Runnable {

	/**
	 * Indexed by resource type, 0 or 1; rtspSessions uses the same index.
	 */
	private static final String[] RESOURCES = {"speechsynthesizer","speechrecognizer"};
	private static final String CLASS_NAME = "Session";

	private final MRCPContext context;
	private final Socket socket;
	private final OutputStream out;
	private final String baseURL;
	/**
	 * Responses keyed by CSeq. The reader thread puts them in and the waiting request removes its
	 * own. The map is also the lock for cseq and closed.
	 */
	private final HashMap responses = new HashMap();
	/**
	 * A single thread runs the events one at a time, in arrival order.
	 */
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(r,"Session-dispatch-" + context.sid);
		}
	});
	/**
	 * The RTSP session id per resource type, taken from its SETUP. It is null before then and
	 * after teardown, and a null value leaves the session header off.
	 */
	private final String[] rtspSessions = new String[2];
	private int cseq;
	private boolean closed;
	private URI recoMediaSink;

	Session(MRCPContext context,URI server) throws SessionException {
		this.context = context;
		baseURL = "rtsp://" + server.getHost() + ":" + server.getPort() + "/media/";
		try {
			socket = new Socket(server.getHost(),server.getPort());
			out = socket.getOutputStream();
		} catch (IOException e) {
			throw new SessionException(e);
		}
		// The reader starts last, after socket and out are set, because run reads the socket.
		Thread reader = new Thread(this,"Session-" + context.sid);
		reader.setDaemon(true);
		reader.start();
	}

	Message setupSynthesizer(String host,int port,int codec) throws SessionException {
		return setup(0,host,port,codec);
	}

	/// The response's server_port is where the caller's audio must go for recognition.
	Message setupRecognizer(String host,int port,int codec) throws SessionException {
		Message response = setup(1,host,port,codec);
		String transport = response.getHeader("transport");
		int i = (transport == null) ? -1 : transport.indexOf("server_port=");
		if (i>-1) {
			// For "RTP/AVP;server_port=6000-6001" this takes the text after server_port= up to the
			// first ; or -, giving 6000. The host comes from the socket's peer.
			String serverPort = transport.substring(i+12).split("[;-]")[0];
			recoMediaSink = URI.create("rtp://" + socket.getInetAddress().getHostAddress() + ":" + serverPort);
		}
		return response;
	}

	URI getRecoMediaSinkURI() {
		return recoMediaSink;
	}

	private Message setup(int type,String host,int port,int codec) throws SessionException {
		Message request = rtsp("SETUP",type);
		request.setHeader("transport","RTP/AVP;unicast;destination=" + host + ";client_port=" + port + ";codec=" + codec);
		Message response = request(request);
		// A response without a session header leaves this null.
		rtspSessions[type] = response.getHeader("session");
		return response;
	}

	/// Sends an MRCP request to the resource and returns the MRCP response.
	Message send(int type,Message mrcp) throws SessionException,ParseException {
		Message request = rtsp("ANNOUNCE",type);
		request.setHeader("content-type","application/mrcp");
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream(512);
			mrcp.write(body);
			// The length counts the serialized MRCP bytes, start line and headers included.
			request.setHeader("content-length",Integer.toString(body.size()));
			request.setBody(body.toByteArray());
			Message response = request(request);
			// The RTSP response body holds the MRCP response; with no body the result is null.
			return (response.getBody() == null) ? null : MessageFactory.createMessage(new ByteArrayInputStream(response.getBody()));
		} catch (IOException e) {
			throw new SessionException(e);
		}
	}

	void teardown(int type) throws SessionException {
		request(rtsp("TEARDOWN",type));
		// This is cleared only after a response arrives; when request throws, the id stays.
		rtspSessions[type] = null;
	}

	void close() {
		// closed is set under the map's lock so that waiting requests wake, see it, and fail,
		// unless their response is already in the map.
		synchronized (responses) {
			closed = true;
			responses.notifyAll();
		}
		// Closing the socket makes the reader's blocking read fail; because closed is already
		// true, that failure is not logged.
		try {
			socket.close();
		} catch (IOException e) {
			MRCPContext.LOGGER.exception(context.sid,4L,CLASS_NAME,"close",e);
		}
		// Events already queued still run; a later execute from the reader is rejected, and that
		// rejection ends the reader.
		dispatcher.shutdown();
	}

	private Message rtsp(String method,int type) {
		Message request = message(method + " " + baseURL + RESOURCES[type] + " RTSP/1.0");
		// A null session id leaves the header off.
		request.setHeader("session",rtspSessions[type]);
		return request;
	}

	private static Message message(String startLine) {
		Message msg = MessageFactory.createMessage();
		try {
			msg.setStartLine(startLine,false);
		} catch (ParseException e) {
			// setStartLine without validation never throws, so this only converts the checked
			// type.
			throw new IllegalArgumentException(e.getMessage());
		}
		return msg;
	}

	/// Writes the request and waits, up to the rspcomp setting, for the response of its CSeq.
	private Message request(Message request) throws SessionException {
		final String methodName = "request";
		Integer key;
		// The CSeq is taken under the lock so concurrent senders get distinct numbers; the first
		// request gets 1.
		synchronized (responses) {
			key = Integer.valueOf(++cseq);
		}
		request.setHeader("cseq",key.toString());
		MRCPContext.TRACER.trace(context.sid,16L,CLASS_NAME,methodName,request);
		try {
			// Writes to out hold its lock so that the reader's OK replies never interleave with a
			// request.
			synchronized (out) {
				request.write(out);
			}
			// The deadline starts after the write; an rspcomp of "5s" allows 5000 ms.
			long end = System.currentTimeMillis() + Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp");
			synchronized (responses) {
				// The loop recomputes the remaining time, because notifyAll also wakes waiters for
				// other CSeqs.
				while (!responses.containsKey(key) && !closed) {
					long wait = end - System.currentTimeMillis();
					if (wait<=0) {
						throw new SessionException("No response to:" + request.getStartLine());
					}
					responses.wait(wait);
				}
				// A response that has arrived is returned even if closed was set meanwhile.
				Message response = (Message)responses.remove(key);
				if (response == null) {
					throw new SessionException("Session closed");
				}
				return response;
			}
		} catch (IOException e) {
			throw new SessionException(e);
		} catch (InterruptedException e) {
			throw new SessionException(e);
		}
	}

	public void run() {
		final String methodName = "run";
		try {
			InputStream in = socket.getInputStream();
			Message msg;
			while ((msg = MessageFactory.createMessage(in)) != null) {
				MRCPContext.TRACER.trace(context.sid,16L,CLASS_NAME,methodName,msg);
				// Only responses start with RTSP/; anything else is a server request carrying an
				// MRCP event.
				if (msg.getStartLine().startsWith("RTSP/")) {
					synchronized (responses) {
						responses.put(Integer.valueOf(msg.getHeader("cseq")),msg);
						responses.notifyAll();
					}
				} else {
					// The server's request is answered with its own CSeq before the event is
					// handed off.
					Message ok = message("RTSP/1.0 200 OK");
					ok.setHeader("cseq",msg.getHeader("cseq"));
					synchronized (out) {
						ok.write(out);
					}
					// The event is parsed here, but handleEvent runs on the dispatcher, so the
					// reader keeps delivering responses while it blocks.
					final Message event = MessageFactory.createMessage(new ByteArrayInputStream(msg.getBody()));
					dispatcher.execute(new Runnable() {
						public void run() {
							context.handleEvent(event);
						}
					});
				}
			}
		} catch (Exception e) {
			// After close, a failing read is expected and is not logged.
			if (!closed) {
				MRCPContext.LOGGER.exception(context.sid,2L,CLASS_NAME,methodName,e);
			}
		}
		// However the reader ends, closed is set and all waiters are woken, so they fail now
		// instead of timing out.
		synchronized (responses) {
			closed = true;
			responses.notifyAll();
		}
	}
}
