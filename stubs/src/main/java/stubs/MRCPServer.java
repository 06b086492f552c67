// Stand-in for a speech server speaking MRCP v1 over RTSP. It does no real synthesis or
// recognition: prompts take a time that grows with their text, and each recognition takes the next
// scripted utterance and scores it by the share of its words found in each grammar's text.
package stubs;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class MRCPServer implements Runnable {

	private static final String[] RESOURCES = {"speechsynthesizer","speechrecognizer"};

	private final ServerSocket server;
	/// The utterances still to recognize, one a recognition: "dtmf:DIGITS", text, or "" for silence.
	private final List utterances;

	public MRCPServer(int port,List utterances) throws IOException {
		this.server = new ServerSocket(port);
		this.utterances = utterances;
		Thread t = new Thread(this,"MRCPServer");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		List utterances = new LinkedList();
		if (args.length>1) {
			utterances.addAll(Files.readAllLines(Paths.get(args[1])));
		}
		new MRCPServer(Integer.parseInt(args[0]),utterances);
		System.out.println("MRCPServer listening on port " + args[0]);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				new Connection(server.accept()).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static synchronized void print(Message msg) {
		System.out.println(msg.toString());
	}

	private static Message message(String startLine) {
		Message msg = MessageFactory.createMessage();
		try {
			msg.setStartLine(startLine,false);
		} catch (Exception e) {
			throw new IllegalArgumentException(startLine);
		}
		return msg;
	}

	private static String esc(String s) {
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	/// One recognition in progress.
	private final class Recognition {
		String reqId;
		String utterance;
		Message request;
		ByteArrayOutputStream wave;
		boolean timersStarted;
		long started = System.currentTimeMillis();
		List tasks = new ArrayList();
	}

	private final class Connection extends Thread {
		private final Socket socket;
		private final OutputStream out;
		private final Timer timer = new Timer(true);
		private final HashMap grammars = new HashMap();
		private final List speakTasks = new ArrayList();
		private DatagramSocket rtp;
		private long lastRtp;
		private long busyUntil;
		private int cseq;
		private Recognition reco;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
			setDaemon(true);
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				Message msg;
				while ((msg = MessageFactory.createMessage(in))!=null) {
					String[] start = msg.getStartLine().split(" ");
					if (start[0].startsWith("RTSP/")) {
						continue;
					}
					int type = start[1].endsWith(RESOURCES[1]) ? 1 : 0;
					Message response = message("RTSP/1.0 200 OK");
					response.setHeader("cseq",msg.getHeader("cseq"));
					response.setHeader("session",Integer.toString(hashCode()));
					Runnable later = null;
					if (start[0].equals("SETUP")) {
						String transport = msg.getHeader("transport");
						if (type==1 && rtp==null) {
							rtp = new DatagramSocket(0);
							startRtpReceiver();
						}
						// Only the recognizer gets a server_port. The synthesizer's transport is
						// echoed unchanged because this server never sends synthesized audio,
						// where a real MRCP v1 synthesizer streams RTP to the client port.
						response.setHeader("transport",type==1 ? transport + ";server_port=" + rtp.getLocalPort() : transport);
					} else if (start[0].equals("TEARDOWN")) {
						stop(type);
						if (type==1 && rtp!=null) {
							rtp.close();
							rtp = null;
						}
					} else if (start[0].equals("ANNOUNCE")) {
						Message mrcp = MessageFactory.createMessage(new ByteArrayInputStream(msg.getBody()));
						print(mrcp);
						Object[] answer = handle(type,mrcp);
						byte[] body = answer[0].toString().getBytes(StandardCharsets.UTF_8);
						response.setHeader("content-type","application/mrcp");
						response.setHeader("content-length",Integer.toString(body.length));
						response.setBody(body);
						later = (Runnable)answer[1];
					} else {
						response = message("RTSP/1.0 405 Method Not Allowed");
						response.setHeader("cseq",msg.getHeader("cseq"));
					}
					write(response);
					if (later!=null) {
						later.run();
					}
				}
			} catch (Exception e) {
				System.out.println("MRCPServer connection ended: " + e);
			}
			timer.cancel();
			if (rtp!=null) {
				rtp.close();
			}
		}

		private void write(Message msg) throws IOException {
			synchronized (out) {
				msg.write(out);
			}
		}

		/// The MRCP response and what to do once it is sent.
		private Object[] handle(int type,Message mrcp) throws IOException {
			String[] start = mrcp.getStartLine().split(" ");
			final String method = start[0];
			final String reqId = start[1];
			String status = "200 COMPLETE";
			Runnable later = null;
			Message response = null;
			if (method.equals("DEFINE-GRAMMAR")) {
				String text = new String(mrcp.getBody()==null ? new byte[0] : mrcp.getBody(),StandardCharsets.UTF_8);
				String cause = "000 success";
				if (String.valueOf(mrcp.getHeader("content-type")).startsWith("text/uri-list")) {
					try {
						String base = mrcp.getHeader("content-base");
						URL url = new URL(base==null ? null : new URL(base),text.trim());
						try (InputStream is = url.openStream()) {
							text = new String(is.readAllBytes(),StandardCharsets.UTF_8);
						}
					} catch (IOException e) {
						cause = "009 uri-failure";
					}
				}
				// The only check is that the grammar is non-empty. Any text that loads, even text
				// that is not a grammar, is stored with 000 success, where a real recognizer
				// compiles it and can answer 005 gram-comp-failure.
				if (cause.startsWith("000") && text.trim().length()==0) {
					cause = "005 gram-comp-failure";
				}
				if (cause.startsWith("000")) {
					synchronized (this) {
						grammars.put(mrcp.getHeader("content-id"),text);
					}
				} else {
					status = "407 COMPLETE";
				}
				response = message("MRCP/1.0 " + reqId + " " + status);
				response.setHeader("completion-cause",cause);
			} else if (method.equals("SPEAK")) {
				status = "200 IN-PROGRESS";
				later = speak(reqId,mrcp);
			} else if (method.equals("STOP")) {
				// The response carries no Active-Request-Id-List header naming the requests it
				// stopped, which MRCP v1 defines for STOP responses.
				stop(type);
			} else if (method.equals("RECOGNIZE")) {
				status = "200 IN-PROGRESS";
				later = recognize(reqId,mrcp);
			} else if (method.equals("RECOGNITION-START-TIMERS")) {
				later = new Runnable() {
					public void run() {
						startTimers(reco);
					}
				};
			} else if (!method.equals("SET-PARAMS")) {
				// SET-PARAMS gets 200, but its values are not kept, so later requests see only
				// their own headers and the defaults used here. Every other method not handled
				// above, such as GET-PARAMS or GET-RESULT, gets 405.
				status = "405 COMPLETE";
			}
			if (response==null) {
				response = message("MRCP/1.0 " + reqId + " " + status);
			}
			return new Object[] {response,later};
		}

		private Runnable speak(final String reqId,Message mrcp) {
			String body = new String(mrcp.getBody(),StandardCharsets.UTF_8);
			String[] parts = String.valueOf(mrcp.getHeader("content-type")).startsWith("multipart")
					? body.split("&&&&EYECATCHER") : new String[] {mrcp.getHeader("content-type") + "\r\n" + body};
			final List marks = new ArrayList();
			int chars = 0;
			boolean parseFailure = false;
			for (int i=0;i<parts.length;i++) {
				int split = parts[i].indexOf("\r\n");
				if (split<0) {
					continue;
				}
				String text = parts[i].substring(split+2).trim();
				chars += text.length();
				if (parts[i].substring(0,split).indexOf("synthesis+ssml")>-1) {
					try {
						NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
								.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
								.getElementsByTagName("mark");
						for (int j=0;j<nl.getLength();j++) {
							marks.add(((org.w3c.dom.Element)nl.item(j)).getAttribute("name"));
						}
					} catch (Exception e) {
						parseFailure = true;
					}
				}
			}
			final boolean failed = parseFailure;
			// Speaking is only timed: 10 ms per character, capped at 2000 ms, so 150 characters
			// take 1500 ms.
			final long length = Math.min(2000,10L*chars);
			return new Runnable() {
				public void run() {
					synchronized (Connection.this) {
						long begin = Math.max(System.currentTimeMillis(),busyUntil);
						long delay = begin - System.currentTimeMillis();
						if (failed) {
							schedule(speakTasks,delay,event("SPEAK-COMPLETE",reqId,"COMPLETE","002 parse-failure",null));
							return;
						}
						busyUntil = begin + length;
						for (int i=0;i<marks.size();i++) {
							Message marker = event("SPEECH-MARKER",reqId,"IN-PROGRESS",null,null);
							marker.setHeader("speech-marker",(String)marks.get(i));
							// All marks fire at half the prompt's length, not at their place in
							// the text, so for a 1500 ms prompt every marker goes out at 750 ms.
							schedule(speakTasks,delay+length/2,marker);
						}
						schedule(speakTasks,delay+length,event("SPEAK-COMPLETE",reqId,"COMPLETE","000 normal",null));
					}
				}
			};
		}

		private Runnable recognize(String reqId,Message mrcp) {
			final Recognition r = new Recognition();
			r.reqId = reqId;
			r.request = mrcp;
			synchronized (utterances) {
				r.utterance = utterances.isEmpty() ? "" : ((String)utterances.remove(0)).trim();
			}
			if ("true".equals(mrcp.getHeader("save-waveform"))) {
				r.wave = new ByteArrayOutputStream();
			}
			return new Runnable() {
				public void run() {
					synchronized (Connection.this) {
						stop(1);
						reco = r;
						if (r.utterance.length()==0) {
							if (!"false".equals(r.request.getHeader("recognizer-start-timers"))) {
								startTimers(r);
							}
						} else if (r.utterance.startsWith("dtmf:")) {
							// A scripted dtmf: utterance completes after 200 ms, and RFC 2833
							// digits in the RTP stream are never looked at.
							schedule(r.tasks,200,complete(r));
						} else {
							schedule(r.tasks,100,event("START-OF-SPEECH",r.reqId,"IN-PROGRESS",null,null));
							// The speech ends once the caller's audio has paused for 300 ms.
							TimerTask poll = new TimerTask() {
								public void run() {
									long now = System.currentTimeMillis();
									// End of speech is judged by packet arrival, not audio
									// content, so a client that keeps sending RTP through silence
									// never ends the recognition here. Recognition-timeout and
									// speech-complete-timeout are not read.
									if (now-r.started>=500 && now-lastRtp>=300) {
										cancel();
										complete(r).run();
									}
								}
							};
							r.tasks.add(poll);
							timer.schedule(poll,50,50);
						}
					}
				}
			};
		}

		private synchronized void startTimers(Recognition r) {
			if (r!=null && r==reco && !r.timersStarted && r.utterance.length()==0) {
				r.timersStarted = true;
				String timeout = r.request.getHeader("no-input-timeout");
				schedule(r.tasks,timeout==null ? 5000 : Long.parseLong(timeout),complete(r));
			}
		}

		/// Ends pending work of the resource without a completion.
		private synchronized void stop(int type) {
			List tasks = speakTasks;
			if (type==1) {
				tasks = (reco==null) ? new ArrayList() : reco.tasks;
				reco = null;
			} else {
				busyUntil = 0;
			}
			for (int i=0;i<tasks.size();i++) {
				((TimerTask)tasks.get(i)).cancel();
			}
			tasks.clear();
		}

		private Runnable complete(final Recognition r) {
			return new Runnable() {
				public void run() {
					synchronized (Connection.this) {
						if (r!=reco) {
							return;
						}
						reco = null;
					}
					try {
						send(result(r));
					} catch (IOException e) {
						System.out.println("MRCPServer: " + e);
					}
				}
			};
		}

		private Message result(Recognition r) throws IOException {
			if (r.utterance.length()==0) {
				return event("RECOGNITION-COMPLETE",r.reqId,"COMPLETE","002 no-input-timeout",null);
			}
			boolean dtmf = r.utterance.startsWith("dtmf:");
			String text = dtmf ? r.utterance.substring(5) : r.utterance;
			String[] words = text.toLowerCase().split("\\s+");
			String threshold = r.request.getHeader("confidence-threshold");
			String nbest = r.request.getHeader("n-best-list-length");
			float min = threshold==null ? 0.5f : Float.parseFloat(threshold);
			int max = nbest==null ? 1 : Integer.parseInt(nbest);
			// Each listed grammar's score: the share of the words found in its text.
			List scores = new ArrayList();
			String[] ids = new String(r.request.getBody(),StandardCharsets.UTF_8).split("\\s+");
			for (int i=0;i<ids.length;i++) {
				String grammar;
				synchronized (this) {
					grammar = (String)grammars.get(ids[i]);
				}
				if (grammar==null) {
					continue;
				}
				// Tag and attribute names count as vocabulary too. For example, "yes please"
				// against a grammar whose text holds yes but not please scores 1/2 = 0.5.
				HashSet vocabulary = new HashSet(Arrays.asList(grammar.toLowerCase().split("[^\\p{L}\\p{N}]+")));
				int found = 0;
				for (int j=0;j<words.length;j++) {
					found += vocabulary.contains(words[j]) ? 1 : 0;
				}
				scores.add(new Object[] {Float.valueOf((float)found/words.length),ids[i]});
			}
			Collections.sort(scores,new java.util.Comparator() {
				public int compare(Object a,Object b) {
					return ((Float)((Object[])b)[0]).compareTo((Float)((Object[])a)[0]);
				}
			});
			float best = scores.isEmpty() ? 0f : ((Float)((Object[])scores.get(0))[0]).floatValue();
			if (best==0f) {
				return event("RECOGNITION-COMPLETE",r.reqId,"COMPLETE","001 no-match",null);
			}
			StringBuffer nlsml = new StringBuffer("<?xml version=\"1.0\"?>\n<result>\n");
			String instance = esc("\"" + text.replace("\\","\\\\").replace("\"","\\\"") + "\"");
			for (int i=0;i<scores.size() && i<max;i++) {
				Object[] s = (Object[])scores.get(i);
				if (i>0 && ((Float)s[0]).floatValue()<min) {
					break;
				}
				nlsml.append("<interpretation grammar=\"").append(s[1]).append("\" confidence=\"").append(s[0]);
				nlsml.append("\"><instance>").append(instance).append("</instance><input mode=\"");
				nlsml.append(dtmf ? "dtmf" : "speech").append("\" confidence=\"").append(s[0]).append("\">");
				nlsml.append(best<min ? "<nomatch/>" : "").append(esc(text)).append("</input></interpretation>\n");
			}
			Message result = event("RECOGNITION-COMPLETE",r.reqId,"COMPLETE","000 success",
					nlsml.append("</result>\n").toString());
			if (r.wave!=null) {
				File wave = File.createTempFile("waveform",".raw");
				try (FileOutputStream os = new FileOutputStream(wave)) {
					synchronized (this) {
						r.wave.writeTo(os);
					}
				}
				result.setHeader("waveform-url",wave.toURI().toString());
			}
			return result;
		}

		private Message event(String name,String reqId,String state,String cause,String nlsml) {
			Message event = message(name + " " + reqId + " " + state + " MRCP/1.0");
			event.setHeader("completion-cause",cause);
			if (nlsml!=null) {
				byte[] body = nlsml.getBytes(StandardCharsets.UTF_8);
				event.setHeader("content-type","application/x-nlsml");
				event.setHeader("content-length",Integer.toString(body.length));
				event.setBody(body);
			}
			return event;
		}

		private void schedule(List tasks,long delay,final Object what) {
			TimerTask task = new TimerTask() {
				public void run() {
					try {
						if (what instanceof Message) {
							send((Message)what);
						} else {
							((Runnable)what).run();
						}
					} catch (IOException e) {
						System.out.println("MRCPServer: " + e);
					}
				}
			};
			tasks.add(task);
			timer.schedule(task,Math.max(0,delay));
		}

		/// Sends an MRCP event to the client in an ANNOUNCE.
		private void send(Message mrcp) throws IOException {
			// SPEAK-COMPLETE and SPEECH-MARKER are the synthesizer's events, the others the recognizer's.
			String resource = RESOURCES[mrcp.getStartLine().startsWith("SP") ? 0 : 1];
			print(mrcp);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			mrcp.write(body);
			Message announce = message("ANNOUNCE rtsp://localhost/media/" + resource + " RTSP/1.0");
			synchronized (this) {
				announce.setHeader("cseq",Integer.toString(++cseq));
			}
			announce.setHeader("content-type","application/mrcp");
			announce.setHeader("content-length",Integer.toString(body.size()));
			announce.setBody(body.toByteArray());
			write(announce);
		}

		private void startRtpReceiver() {
			final DatagramSocket socket = rtp;
			Thread t = new Thread("MRCPServer-RTP") {
				public void run() {
					byte[] buf = new byte[2048];
					DatagramPacket packet = new DatagramPacket(buf,buf.length);
					try {
						while (true) {
							socket.receive(packet);
							int header = 12 + 4*(buf[0] & 0x0f);
							synchronized (Connection.this) {
								lastRtp = System.currentTimeMillis();
								if (reco!=null && reco.wave!=null && packet.getLength()>header) {
									reco.wave.write(buf,header,packet.getLength()-header);
								}
							}
						}
					} catch (IOException e) {
						// closed
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
