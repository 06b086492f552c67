/*
 * Drives MRCPPlatformImpl end to end. A server, started once per class on a free port, answers
 * each recognition turn from the scripted utterances list. A Caller per test plays optional audio
 * and digits and counts what it receives. The class is itself every listener, so assertions
 * compare the logged heard lines and events in order. call builds and wires a platform, and the
 * After method destroys its services, releases it and closes the caller.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.*;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.srvc.tel.DTMFListener;
import com.ibm.vxi.srvc.tel.DisconnectEvent;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.Caller;
import stubs.MRCPServer;

/**
 * The platform as the interpreter drives it, with the speech server and the caller stand-ins as its
 * far ends. Each speech, DTMF and text listener call is logged as one line in heard, and every
 * other event object in events.
 */
public class MRCPPlatformTest implements GrammarListener, DTMFListener, AudListener, TextListener, DisconnectListener {

	/**
	 * Shared with the server; call replaces its contents before each test.
	 */
	private static final List utterances = Collections.synchronizedList(new LinkedList());
	/**
	 * System.out is redirected here, and tests search it for the protocol text the platform
	 * prints.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static MRCPServer server;
	private static PrintStream stdout;
	private final List heard = Collections.synchronizedList(new ArrayList());
	private final List events = Collections.synchronizedList(new ArrayList());
	private Caller caller;
	private MRCPPlatformImpl platform;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MRCPServer(0,utterances);
		System.setProperty("com.ibm.voice.server.vc.mrcp.server","rtsp://localhost:" + server.getPort());
		// 8 s leaves room for every normal turn; one test lowers it to 500 ms and then restores
		// it.
		System.setProperty("com.ibm.voice.server.vc.rspcomp","8s");
		System.setProperty("com.ibm.voice.server.vc.recordcache",Files.createTempDirectory("cache").toString());
		stdout = System.out;
		// Autoflush keeps printed current when a test reads it right after a turn.
		System.setOut(new PrintStream(printed,true));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		System.setOut(stdout);
		server.close();
		// Cleared so that later test classes see no server settings.
		System.clearProperty("com.ibm.voice.server.vc.mrcp.server");
		System.clearProperty("com.ibm.voice.server.vc.rspcomp");
		System.clearProperty("com.ibm.voice.server.vc.recordcache");
	}

	public void speechInput(GrammarEvent ev) {
		// Only the first utterance of the event is logged, or null when it has none.
		heard.add("speech " + ev.getId() + " " + (ev.getUtterance() == null ? null : ev.getUtterance()[0]));
		events.add(ev);
	}
	public void dtmfInput(DTMFEvent ev) { heard.add("dtmf " + ev.getId() + " " + ev.getDigits()); }
	public void audioEvent(AudEvent ev) { events.add(ev); }
	public void textEvent(String markName,Long markTime) { heard.add("text " + markName + " " + (markTime != null)); }
	public void disconnect(DisconnectEvent ev) { events.add(ev); }

	private void call(String audio,String digits,int codec,String... script) throws Exception {
		utterances.clear();
		utterances.addAll(java.util.Arrays.asList(script));
		String file = null;
		if (audio != null) {
			file = File.createTempFile("caller",".ulaw").getPath();
			// ISO-8859-1 writes each character from 0 to 255 as one byte of that value, so the
			// string becomes the raw audio.
			Files.write(new File(file).toPath(),audio.getBytes("ISO-8859-1"));
		}
		// disconnect is overridden to log the namelist, which disconnectAndExitValue compares by
		// identity.
		caller = new Caller(file,digits,codec) {
			public void disconnect(HashMap namelist) {
				events.add(namelist);
			}
		};
		// A unique name per call, which teardownLeavesNoThreadOpen looks for at the end of thread
		// names.
		platform = new MRCPPlatformImpl("test" + System.nanoTime(),caller);
		platform.setHangupListener(this);
		platform.setGlobalRejectionListener(this);
		platform.createAudioControl();
		platform.createSynthesizer(Locale.US);
		platform.createRecognizer(Locale.US);
		// Cleared after setup so that checks of printed only see the test's own turns.
		printed.reset();
	}

	@After
	public void hangUp() {
		// Tests that already hung up set platform to null so the services are not destroyed twice.
		if (platform != null) {
			platform.destroySynthesizer(Locale.US);
			platform.destroyRecognizer(Locale.US);
			platform.destroyAudioControl();
			platform.release();
			caller.close();
		}
	}

	private Grammar grammar(String text,int mode) throws Exception {
		// Adds inline SRGS text for en-US with weight 1, this class as the listener and the given
		// mode hint, then enables it.
		Grammar g = platform.addGrammar(null,"g",text.getBytes("UTF-8"),"UTF-8",Locale.US,1f,"application/srgs+xml",null,this,mode);
		platform.enableGrammar(g);
		return g;
	}

	/**
	 * n bytes of 0xFF, the mu-law code for zero level, giving n/8 ms of silence.
	 */
	private static String silence(int bytes) {
		return new String(new char[bytes]).replace('\0','\u00ff');
	}

	@Test
	public void adjacentPromptsGoAsOneSpeakAndMarksReachTheirListeners() throws Exception {
		call(null,null,0);
		platform.qTTS(Locale.US,"Hello",this,(short)0);
		platform.qTTS(Locale.US,"<speak>Pick <mark name=\"m1\"/> one</speak>",this,(short)0);
		final List selected = new ArrayList();
		platform.waitForOutput(new OutputListener() {
			public void outputSelected(Output o) { selected.add(o); }
			public void outputQueued(Output o) {}
			public void outputCompleted(Output o) { assertTrue(o.isComplete()); }
		});
		// One selected output shows the two prompts were merged; both listener entries are this
		// class, so the single mark is logged twice.
		assertEquals(1,selected.size());
		assertEquals("[text m1 true, text m1 true]",heard.toString());
		// The merged prompts go out as one multipart body.
		assertTrue(printed.toString().contains("content-type: multipart/mixed;boundary=&&&&EYECATCHER"));

		// Unclosed SSML makes waitForOutput throw with the server's failure text.
		platform.qTTS(Locale.US,"<speak>broken",null,(short)0);
		try {
			platform.waitForOutput();
			fail();
		} catch (ServiceStateError expected) {
			assertEquals("parse-failure",expected.getMessage());
		}

		// A prompt that outlasts rspcomp is reported once, and the walk goes on to the next one.
		System.setProperty("com.ibm.voice.server.vc.rspcomp","500ms");
		try {
			// 240 characters, long enough to outlast the 500 ms limit; the next prompt has another
			// barge-in type and is expected as a separate output.
			platform.qTTS(Locale.US,"Hello ".repeat(40),null,(short)0);
			platform.qTTS(Locale.US,"Bye",null,(short)1);
			final List completed = new ArrayList();
			platform.waitForOutput(new OutputListener() {
				public void outputSelected(Output o) {}
				public void outputQueued(Output o) {}
				public void outputCompleted(Output o) { completed.add(o.getID()); }
			});
			// Two distinct ids in two completions: each prompt is completed exactly once.
			assertEquals(2,new java.util.HashSet(completed).size());
			assertEquals(2,completed.size());
		} finally {
			// Restored in finally so a failure here does not shorten the limit for later tests.
			System.setProperty("com.ibm.voice.server.vc.rspcomp","8s");
		}
	}

	@Test
	public void audioIsPlayedToTheCallerAsMuLawOrALaw() throws Exception {
		for (int codec=0;codec<2;codec++) {
			call(null,null,codec);
			// 1600 bytes are ten 160-byte frames, 200 ms of audio.
			platform.qAudio("hello.au",this,(short)0,new ByteArrayInputStream(new byte[1600]));
			platform.waitForOutput();
			assertEquals("hello.au",((AudEvent)events.get(0)).getURI());
			// Gives the last packets time to reach the caller after waitForOutput returns.
			Thread.sleep(100);
			// The caller counts received bytes per payload type: 0 for mu-law, 8 for A-law.
			assertEquals(1600,caller.getAudioReceived(codec == 0 ? 0 : 8));
			hangUp();
			events.clear();
		}
		// Already hung up in the loop, so the After method skips its teardown.
		platform = null;
	}

	@Test
	public void grammarsDecideWhatIsRecognized() throws Exception {
		call(null,null,0,"blue bus","blue bus","blue bus","red car");
		grammar("<grammar><item>red car</item></grammar>",0);
		Grammar blue = grammar("blue bus",0);
		platform.disableGrammar(blue);
		platform.waitForInput();
		platform.enableGrammar(blue);
		platform.waitForInput();
		platform.removeGrammar(blue);
		platform.waitForInput();
		platform.waitForInput();
		// The ids show which turns matched: blue bus fails while disabled and after removal, and
		// red car matches on the last turn.
		assertEquals("[speech 2 null, speech 1 blue bus, speech 2 null, speech 1 red car]",heard.toString());
		GrammarEvent ev = (GrammarEvent)events.get(3);
		assertEquals(1f,ev.getConfidence()[0],0f);
		// The semantic result comes back as script that returns the matched text.
		assertEquals("function evalSI () { var si = \"red car\"; return si;}; evalSI ();",ev.getSIScript()[0]);

		try {
			grammar(" ",0);
			fail();
		} catch (GrammarFormatException expected) {
		}
		try {
			// No inline text and a file URI that does not exist.
			platform.addGrammar(null,"file:/no/such/grammar",null,null,Locale.US,1f,null,null,this,0);
			fail();
		} catch (ResourceException expected) {
		}
		try {
			// A grammar key the platform never issued cannot be enabled.
			platform.enableGrammar(new GrammarKey(1,0,this,Locale.US,"en-US","u",1f));
			fail();
		} catch (ServiceStateError expected) {
		}
	}

	@Test
	public void recognitionResultsReachTheRightListener() throws Exception {
		call(null,null,0,"red bus","red bus","","dtmf:12","green");
		grammar("red car",0);
		// Mode hint 1 for the DTMF grammar, 0 for speech.
		grammar("<grammar mode=\"dtmf\"><item>12</item></grammar>",1);
		platform.setProperty("confidencelevel","0.8");
		platform.setProperty("com.example.gain","3");
		platform.waitForInput();
		// The vendor property travels as a vendor-specific-parameters header with its value
		// quoted.
		assertTrue(printed.toString().contains("vendor-specific-parameters: com.example.gain=\"3\""));
		platform.waitForInput();
		platform.setProperty("timeout","300");
		platform.waitForInput();
		platform.waitForInput();
		platform.waitForInput();
		// The "dtmf:12" entry reaches the DTMF listener, and the last turn, green, matches neither
		// grammar.
		assertEquals("[speech 2 red bus, speech 1 red bus, speech 3 null, dtmf 1 12, speech 2 null]",heard.toString());
	}

	@Test
	public void speechBargesInOnAPrompt() throws Exception {
		call(null,null,0,"red car");
		grammar("red car",0);
		// Barge-in type 1, so the caller's speech is expected to stop the prompt.
		platform.qTTS(Locale.US,"This prompt is long enough to be interrupted by the caller, who speaks at once.",this,(short)1);
		platform.waitForInput();
		// The prompt's listener gets a null mark with no time before the speech result.
		assertEquals("[text null false, speech 1 red car]",heard.toString());
		// START-OF-SPEECH is printed, and later a line starting with STOP.
		assertTrue(printed.toString().matches("(?s).*START-OF-SPEECH.*\nSTOP .*"));
	}

	@Test
	public void savedUtteranceCanBePlayedBack() throws Exception {
		call(silence(4000),null,0,"red car");
		grammar("red car",0);
		platform.setProperty("recordutterance","true");
		platform.waitForInput();
		GrammarEvent ev = (GrammarEvent)events.get(0);
		assertTrue(ev.getAudioURI().startsWith("ibmvar:savewave:file:"));
		assertTrue(ev.getAudioSize().intValue() > 3000);
		// The reported duration is the size over 8, at 8000 one-byte samples a second.
		assertEquals(ev.getAudioSize().intValue()/8,ev.getAudioDuration().intValue());
		assertEquals(ev.getAudioSize().intValue(),platform.getRecording(ev.getAudioURI()).readAllBytes().length);
		File outside = File.createTempFile("outside",".wav");
		try {
			// A savewave URI naming a file outside the cache is refused.
			platform.getRecording("ibmvar:savewave:" + outside.toURI() + "?audio/x-wav");
			fail();
		} catch (ServiceException expected) {
		}
	}

	private RecordInfoLine record(String audio,String digits) throws Exception {
		call(audio,digits,0);
		platform.setProperty("timeout","500");
		// Records into message.wav as WAV with no maximum time, a beep first and 300 ms of final
		// silence.
		platform.qRecord("message.wav","audio/x-wav",this,-1,true,300);
		platform.waitForInput();
		return new RecordInfoLine((AudEvent)events.get(0));
	}

	private static final class RecordInfoLine {
		final AudEvent ev;
		RecordInfoLine(AudEvent ev) { this.ev = ev; }
		public String toString() {
			// Event id, URI, duration in ms and size, separated by spaces.
			return ev.getId() + " " + ev.getURI() + " " + ev.getRecordInfo().getDuration() + " " + ev.getRecordInfo().getSize();
		}
	}

	@Test
	public void recordingEndsBySilenceDigitOrNoInput() throws Exception {
		RecordInfoLine line = record(silence(4000),null);
		// 2000 bytes is the beep: a quarter second at 8000 one-byte samples a second.
		assertEquals(2000,caller.getAudioReceived(0));
		// 4000 recorded bytes give 500 ms, and the file on disk matches the reported size.
		assertEquals("5 message.wav 500 " + line.ev.getRecordInfo().getSize(),line.toString());
		assertEquals(line.ev.getRecordInfo().getSize(),platform.getRecording("message.wav").readAllBytes().length);
		hangUp();
		events.clear();

		// With digit 5 the duration is still 500 ms; the first 17 characters cover id, URI and
		// duration and leave out the size.
		assertEquals("5 message.wav 500",record(silence(4000),"5").toString().substring(0,17));
		assertEquals("[dtmf 1 5]",heard.toString());
		hangUp();
		events.clear();

		// With no caller audio the recording is empty, with duration 0 under another event id.
		assertEquals("7 message.wav 0",record(null,null).toString().substring(0,15));
	}

	@Test
	public void hangupStopsInputAndLaterTurns() throws Exception {
		call(null,null,0,"");
		// Fetched before the hangup so the disconnect event's source can be compared by identity.
		Object tel = platform.getService(3,null);
		grammar("red car",0);
		Thread hangup = new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				caller.hangup();
			}
		};
		hangup.start();
		platform.waitForInput();
		assertSame(tel,((DisconnectEvent)events.get(0)).getSource());
		// The interrupted turn still ends with one speech result and no utterance.
		assertEquals("[speech 3 null]",heard.toString());
		long start = System.currentTimeMillis();
		platform.waitForInput();
		// After the hangup, a turn returns within 200 ms and calls no listener.
		assertTrue(System.currentTimeMillis() - start < 200);
		assertEquals(1,heard.size());
	}

	@Test
	public void disconnectAndExitValue() throws Exception {
		call(null,null,0);
		HashMap namelist = new HashMap();
		namelist.put("reason","done");
		platform.disconnect(namelist);
		// The platform hands the namelist to the caller unchanged.
		assertSame(namelist,events.get(0));
		platform.setExitValue("done");
		// The exit value comes back as a map holding the value under a null key.
		assertEquals(Collections.singletonMap(null,"done"),platform.getExitValue());
	}

	@Test
	public void teardownLeavesNoThreadOpen() throws Exception {
		call(null,null,0,"red car");
		// No thread left after teardown may have a name ending with this name.
		String sid = platform.getName();
		grammar("red car",0);
		platform.waitForInput();
		hangUp();
		platform = null;
		Thread.sleep(200);
		// activeCount is only an estimate, so the array has room to spare; enumerate returns how
		// many slots it filled.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i=Thread.enumerate(threads)-1;i>=0;i--) {
			assertFalse(threads[i].getName(),threads[i].getName().endsWith(sid));
		}
	}
}
