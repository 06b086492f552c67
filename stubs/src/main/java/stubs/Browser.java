// Stand-in for the VoiceXML interpreter: instead of running VoiceXML documents it reads one
// platform or debugger-runtime call a line from standard input and prints every listener callback
// and every error as one line.
package stubs;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.voice.server.vc.core.MRCPPlatformImpl;
import com.ibm.voice.server.vxp.DocumentInfo;
import com.ibm.voice.server.vxp.VSession;
import com.ibm.voice.server.vxp.VXPEvent;
import com.ibm.voice.server.vxp.VXPListener;
import com.ibm.voice.server.vxp.VXPRuntimeToolkit;
import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.srvc.tel.DTMFListener;
import com.ibm.vxi.srvc.tel.DisconnectEvent;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tts.TextListener;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.Locator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class Browser implements GrammarListener, DTMFListener, AudListener, TextListener, DisconnectListener, VXPListener {

	private final Caller caller;
	private final MRCPPlatformImpl platform;
	private final ArrayList grammars = new ArrayList();
	private VXPRuntimeToolkit runtime;
	private String documentURI;
	private String savedUtterance;
	private int clientSeq = 100;

	Browser(Caller caller) throws Exception {
		this.caller = caller;
		platform = new MRCPPlatformImpl("browser" + ProcessHandle.current().pid(),caller);
		platform.setHangupListener(this);
		platform.setGlobalRejectionListener(this);
		platform.getService(3,null);
		platform.createAudioControl();
		platform.createSynthesizer(Locale.US);
		platform.createRecognizer(Locale.US);
	}

	public static void main(String[] args) throws Exception {
		Caller caller = new Caller(args.length>0 ? args[0] : null,args.length>1 ? args[1] : null,0);
		Browser browser = new Browser(caller);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length()>0 && !line.startsWith("#")) {
				try {
					browser.call(line.trim());
				} catch (Throwable t) {
					System.out.println("error: " + line + ": " + t);
				}
			}
		}
		browser.end();
	}

	private void call(String line) throws Exception {
		String[] w = line.split(" ");
		String rest = line.indexOf(' ')<0 ? null : line.substring(line.indexOf(' ')+1);
		String cmd = w[0];
		if (cmd.equals("say")) {
			platform.qTTS(Locale.US,rest,this,(short)1);
			if (runtime != null) {
				runtime.output(new TurnOutputEvent(this,rest));
			}
		} else if (cmd.equals("play")) {
			platform.qAudio(rest,this,(short)1,new FileInputStream(rest));
		} else if (cmd.equals("playback")) {
			platform.qAudio(rest == null ? savedUtterance : rest,this,(short)1,null);
		} else if (cmd.equals("flush")) {
			platform.waitForOutput();
		} else if (cmd.equals("grammar")) {
			File file = new File(w[1]);
			// Every grammar goes to the platform as application/srgs+xml in UTF-8 with locale
			// en-US and weight 1, whatever the file holds, while a VoiceXML interpreter takes
			// type, xml:lang and weight from each grammar element.
			Grammar g = platform.addGrammar(null,file.toURI().toString(),Files.readAllBytes(file.toPath()),"UTF-8",
					Locale.US,1f,"application/srgs+xml",null,this,w.length>2 && w[2].equals("dtmf") ? 1 : 0);
			platform.enableGrammar(g);
			grammars.add(g);
			System.out.println("grammar " + grammars.size() + " added: " + w[1]);
		} else if (cmd.equals("disable")) {
			platform.disableGrammar(grammar(w[1]));
		} else if (cmd.equals("enable")) {
			platform.enableGrammar(grammar(w[1]));
		} else if (cmd.equals("remove")) {
			platform.removeGrammar(grammar(w[1]));
		} else if (cmd.equals("set")) {
			platform.setProperty(w[1],w[2]);
		} else if (cmd.equals("listen")) {
			platform.waitForInput();
		} else if (cmd.equals("record")) {
			platform.qRecord(w[1],null,this,-1,true,-1);
		} else if (cmd.equals("exit")) {
			platform.setExitValue(rest);
		} else if (cmd.equals("disconnect")) {
			HashMap namelist = new HashMap();
			for (int i=1;i<w.length;i++) {
				namelist.put(w[i].substring(0,w[i].indexOf('=')),w[i].substring(w[i].indexOf('=')+1));
			}
			platform.disconnect(namelist);
		} else if (cmd.equals("hangup")) {
			caller.hangup();
		} else {
			debuggerCall(cmd,w,rest);
		}
	}

	private void debuggerCall(String cmd,String[] w,String rest) throws Exception {
		if (cmd.equals("debug")) {
			runtime = new VXPRuntimeToolkit();
			runtime.start(this,new VSession(Collections.singletonMap("ibm-toolkit","debug")),new DocumentInfo(rest));
		} else if (cmd.equals("doc")) {
			File file = new File(w[1]);
			documentURI = file.toURI().toString();
			Locator[] breakpoints = null;
			if (w.length>2) {
				breakpoints = new Locator[w.length-2];
				for (int i=2;i<w.length;i++) {
					breakpoints[i-2] = locator(w[i]);
				}
			}
			// No document is parsed or run: the bytes are always labelled UTF-8, and the
			// breakpoints come from the script as line,column pairs, so "doc a.vxml 12,3" passes
			// one Locator(12,3).
			runtime.documentLoaded(new DocumentEv(this,documentURI,Files.readAllBytes(file.toPath()),"UTF-8",breakpoints));
		} else if (cmd.equals("unload")) {
			runtime.documentUnloaded(new DocumentEv(this,new File(w[1]).toURI().toString(),null,null,null));
		} else if (cmd.equals("break")) {
			final BreakpointEv ev = new BreakpointEv(this,documentURI,locator(w[1]),
					w.length>2 ? rest.substring(rest.indexOf(' ')+1) : null);
			// Nothing is interpreted up to this point. The script raises the breakpoint, and a
			// separate thread blocks in runtime.breakpoint. This thread waits at most 2000 ms for
			// info to see VXML-BREAKPOINT, then reads on whether or not it arrived.
			Thread interpreter = new Thread("interpreter") {
				public void run() {
					runtime.breakpoint(ev);
					System.out.println("interpreter resumed");
				}
			};
			// The next line of the script is a debugger request, which only counts once paused.
			synchronized (this) {
				interpreter.start();
				wait(2000);
			}
		} else if (cmd.equals("eval") || cmd.equals("props") || cmd.equals("resume")) {
			VXMLEVMessage msg = new VXMLEVMessage("VXML-" + cmd.toUpperCase(),++clientSeq);
			if (rest != null) {
				msg.setBody(rest);
			}
			runtime.handleEvent(new VXPEvent(msg,cmd.equals("eval") ? 5 : cmd.equals("props") ? 4 : 3));
		} else if (cmd.equals("log")) {
			runtime.log(new LogEvent(this,rest));
		} else if (cmd.equals("error")) {
			runtime.error("browser",new Exception(rest),rest);
		} else {
			System.out.println("error: unknown call: " + cmd);
		}
	}

	private Grammar grammar(String n) {
		return (Grammar)grammars.get(Integer.parseInt(n)-1);
	}

	private static Locator locator(String lineColumn) {
		String[] lc = lineColumn.split(",");
		return new Locator(Integer.parseInt(lc[0]),Integer.parseInt(lc[1]));
	}

	private void end() throws Exception {
		if (runtime != null) {
			runtime.stop(platform.getExitValue());
		}
		System.out.println("exit value: " + platform.getExitValue());
		System.out.println("caller heard " + caller.getAudioReceived(0) + " bytes of audio");
		platform.destroySynthesizer(Locale.US);
		platform.destroyRecognizer(Locale.US);
		platform.destroyAudioControl();
		platform.release();
		caller.close();
	}

	public void speechInput(GrammarEvent ev) {
		String[] u = ev.getUtterance();
		StringBuffer sb = new StringBuffer("speech event ").append(ev.getId());
		if (u != null) {
			sb.append(": \"").append(u[0]).append("\" confidence ").append(ev.getConfidence()[0]);
			sb.append(" si ").append(ev.getSIScript()[0]);
		}
		if (ev.getAudioURI() != null) {
			savedUtterance = ev.getAudioURI();
			sb.append(" saved ").append(savedUtterance).append(" size ").append(ev.getAudioSize());
			sb.append(" duration ").append(ev.getAudioDuration());
		}
		System.out.println(sb);
		if (u != null && runtime != null) {
			runtime.input(new TurnInputEvent(this,u[0]));
		}
	}

	public void dtmfInput(DTMFEvent ev) {
		System.out.println("dtmf event " + ev.getId() + ": " + ev.getDigits() + " si " + ev.getSIScript());
		if (runtime != null) {
			runtime.input(new TurnInputEvent(this,ev.getDigits()));
		}
	}

	public void audioEvent(AudEvent ev) {
		StringBuffer sb = new StringBuffer("audio event ").append(ev.getId()).append(": ").append(ev.getURI());
		if (ev.getRecordInfo() != null) {
			sb.append(" duration ").append(ev.getRecordInfo().getDuration()).append(" size ");
			sb.append(ev.getRecordInfo().getSize()).append(" maxtime ").append(ev.getRecordInfo().isMaxtimeReached());
		}
		System.out.println(sb);
	}

	public void textEvent(String markName,Long markTime) {
		System.out.println("prompt done, last mark " + markName + (markTime == null ? "" : " " + markTime + " ms ago"));
	}

	public void disconnect(DisconnectEvent ev) {
		System.out.println("caller hung up");
	}

	public void info(VXMLEVMessage msg) {
		System.out.println("debugger: " + msg.toString().trim().replace("\r\n"," | "));
		if (msg.getStartLine().startsWith("VXML-BREAKPOINT")) {
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
