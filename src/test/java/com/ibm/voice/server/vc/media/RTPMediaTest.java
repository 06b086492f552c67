/*
 * Plays audio over loopback RTP into a recorder and checks how each recording ends: by trailing
 * silence, by a DTMF digit, or by no input at all. The test class is both the recorder's and the
 * player's listener. Its callbacks turn events into strings on a queue, which the test thread
 * reads with a timeout. Each test calls record first, so tearDown always has a recorder to
 * release.
 */
package com.ibm.voice.server.vc.media;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Test;

public class RTPMediaTest implements RTPRecorderListener, RTPPlayerListener {

	/**
	 * Callbacks may arrive on other threads; this queue passes them to the test thread. add throws
	 * IllegalStateException once 10 events are waiting unread.
	 */
	private final ArrayBlockingQueue events = new ArrayBlockingQueue(10);
	private final DatagramSocket recorderSocket = RTPSocketFactory.getRTPSocket();
	private final DatagramSocket playerSocket = RTPSocketFactory.getRTPSocket();
	private RTPRecorder recorder;

	/**
	 * Start events are ignored, so the queue holds only stop and completion events.
	 */
	public void recordingStarted() {}
	/**
	 * Builds the "duration size noinput dtmf" string that the assertions compare against.
	 */
	public void recordingStopped(long duration,long size,boolean noinput,char dtmf) {
		events.add(duration + " " + size + " " + noinput + " " + dtmf);
	}
	public void audioOutputComplete(long reqId) {
		events.add("complete " + reqId);
	}

	/**
	 * Returns null after 5 seconds, so a missing callback fails an assertion rather than hanging
	 * the test.
	 */
	private String next() throws InterruptedException {
		return (String)events.poll(5,TimeUnit.SECONDS);
	}

	/**
	 * All settings and the listener are applied before start. The test expects state 2 once
	 * started and 0 once stopped.
	 */
	private File record(boolean dtmfterm) throws Exception {
		File db = Files.createTempDirectory("rec").toFile();
		recorder = new RTPRecorder("test",recorderSocket);
		recorder.setRecordingDB(db);
		recorder.setRTPRecorderListener(this);
		recorder.setDTMFPayloadType(101);
		recorder.setDTMFterm(dtmfterm);
		// noPacketsIsNoInput relies on this 500 ms timeout for its elapsed-time check.
		recorder.setNoInputTimeout(500);
		recorder.setRecordingInfo("r.wav","audio/x-wav",null,30000,false,300);
		recorder.start();
		assertEquals(2,recorder.getState());
		return new File(db,"r.wav");
	}

	@After
	public void tearDown() {
		recorder.tearDown();
		recorderSocket.close();
		playerSocket.close();
	}

	@Test
	public void beepPlayedToRecorderEndsByFinalSilence() throws Exception {
		File file = record(true);
		RTPPlayer player = new RTPPlayer("test",playerSocket);
		player.setPlayerListener(this);
		// Payload type 0 is PCMU, which is 8000 one-byte µ-law samples a second.
		player.setMediaSink(InetAddress.getLoopbackAddress(),recorderSocket.getLocalPort(),0);
		byte[] beep = Media.getBeep(0);
		player.play(new ByteArrayInputStream(beep),7);
		assertEquals("complete 7",next());
		String stopped = next();
		// At 8 bytes per millisecond, an 8000-byte beep is expected as duration 1000. The size
		// must match the file on disk, and noinput must be false.
		assertEquals(beep.length/8 + " " + file.length() + " false \u0080",stopped);
		assertEquals(0,recorder.getState());
		AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
		assertEquals(AudioFormat.Encoding.ULAW,format.getFormat().getEncoding());
		// µ-law uses one byte per frame, so the frame count equals the beep's byte count.
		assertEquals(beep.length,format.getFrameLength());

		// The recorder is already stopped here. After player.stop, neither request 8 nor request 9
		// may report completion, and no recorder event may arrive.
		player.play(new ByteArrayInputStream(new byte[16000]),8);
		player.play(new ByteArrayInputStream(beep),9);
		Thread.sleep(100);
		player.stop();
		assertNull(events.poll(500,TimeUnit.MILLISECONDS));
		player.teardown();
	}

	@Test
	public void dtmfDigitEndsTheRecording() throws Exception {
		record(true);
		InetAddress to = InetAddress.getLoopbackAddress();
		// A 12-byte RTP header plus 160 payload bytes. 0x80 sets RTP version 2 with payload type
		// 0, giving 20 ms of audio.
		byte[] audio = new byte[12+160];
		audio[0] = (byte)0x80;
		playerSocket.send(new DatagramPacket(audio,audio.length,to,recorderSocket.getLocalPort()));
		// Uses payload type 101 to match setDTMFPayloadType. The last four bytes are an RFC 4733
		// event: digit 5, volume 10, duration 160.
		byte[] dtmf = {(byte)0x80,101,0,1,0,0,0,0,0,0,0,0,5,10,0,(byte)160};
		playerSocket.send(new DatagramPacket(dtmf,dtmf.length,to,recorderSocket.getLocalPort()));
		assertTrue(next().endsWith(" false 5"));
	}

	@Test
	public void noPacketsIsNoInput() throws Exception {
		long start = System.currentTimeMillis();
		record(true);
		// Expects duration 0, any size, and noinput true.
		assertTrue(next().matches("0 \\d+ true \u0080"));
		assertTrue(System.currentTimeMillis()-start>=500);
	}
}
