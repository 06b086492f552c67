/*
 * Configured through the setters and armed by setRecordingInfo, which opens the file behind a
 * Media.filterAudio writer; start then runs the loop on a new daemon thread. The loop writes each
 * audio packet's payload to that writer and checks the limits between packets. Closing the writer
 * at the end writes the file, whose size and duration go to the listener.
 */
package com.ibm.voice.server.vc.media;

import com.ibm.vxi.srvc.aud.AudListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;

/**
 * Records the RTP audio arriving on its socket into a file of the recording directory. State 0 is
 * idle, 1 armed by setRecordingInfo, 2 recording. The recording ends on a DTMF digit (when dtmfterm
 * is on), on final silence after audio, on no audio within the no-input timeout, or on stop(); the
 * listener is then told from the recorder's own thread.
 */
public class RTPRecorder implements Runnable {

	private static final String DTMF_DIGITS = "0123456789*#ABCD";
	private static final int POLL = 20;

	private final String name;
	private final DatagramSocket socket;
	private File recordingDB;
	private RTPRecorderListener listener;
	/**
	 * -1 never equals the parsed payload type, which is 0 to 127, so until these are set no packet
	 * counts as comfort noise or DTMF.
	 */
	private int cnPT = -1;
	private int dtmfPT = -1;
	private int codec;
	private boolean dtmfterm;
	private int noInputTimeout;
	private String uri;
	private AudListener audListener;
	private long maxtime;
	private boolean beep;
	private long finalsilence;
	private OutputStream out;
	private File file;
	private Thread thread;
	private volatile int state;
	private volatile boolean stopped;

	public RTPRecorder(String name,DatagramSocket socket) {
		this.name = name;
		this.socket = socket;
	}

	public void setRecordingDB(File recordingDB) { this.recordingDB = recordingDB; }
	public void setRTPRecorderListener(RTPRecorderListener listener) { this.listener = listener; }
	public void setCNPayloadType(int cnPT) { this.cnPT = cnPT; }
	public void setDTMFPayloadType(int dtmfPT) { this.dtmfPT = dtmfPT; }
	public void setCodec(int codec) { this.codec = codec; }
	public void setDTMFterm(boolean dtmfterm) { this.dtmfterm = dtmfterm; }
	public void setNoInputTimeout(int noInputTimeout) { this.noInputTimeout = noInputTimeout; }

	/// Arms a recording into the file uri of the recording directory.
	public void setRecordingInfo(String uri,String mediaFormat,AudListener listener,long maxtime,boolean beep,long finalsilence) throws IOException {
		int mediaType = Media.isSupportedMediaType(mediaFormat);
		if (mediaType<0) {
			throw new IOException("Unsupported media format:" + mediaFormat);
		}
		// The file is created or emptied at arming; an unsupported format throws before that
		// point.
		file = new File(recordingDB,uri);
		// The codec is read here, so setCodec must come before this call to affect the recording.
		out = Media.filterAudio(new BufferedOutputStream(new FileOutputStream(file)),codec,mediaType);
		this.uri = uri;
		this.audListener = listener;
		this.maxtime = maxtime;
		this.beep = beep;
		this.finalsilence = finalsilence;
		state = 1;
	}

	public void start() {
		stopped = false;
		state = 2;
		thread = new Thread(this,"RTPRecorder-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	/// Only asks the recorder thread to end.
	public void stop() {
		stopped = true;
	}

	public void tearDown() {
		stop();
		if (thread!=null) {
			thread.interrupt();
		}
	}

	public void run() {
		byte[] buf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buf,buf.length);
		long bytes = 0;
		long start = System.currentTimeMillis();
		long lastAudio = -1;
		boolean noinput = false;
		char dtmf = '\u0080';
		listener.recordingStarted();
		try {
			// The 20 ms timeout makes the loop recheck stopped and both time limits that often
			// while no packets arrive.
			socket.setSoTimeout(POLL);
			while (!stopped) {
				long now = System.currentTimeMillis();
				// With noInputTimeout 5000 and no audio packet yet, the recording ends as no-input
				// on the first check 5000 ms after start; a value of 0 ends it at once.
				if (lastAudio<0 && now-start>=noInputTimeout) {
					noinput = true;
					break;
				}
				// Only audio packets update lastAudio, so comfort noise and DTMF count as silence;
				// with finalsilence 300 the recording ends 300 ms after the last audio packet.
				if (lastAudio>=0 && now-lastAudio>=finalsilence) {
					break;
				}
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				int length = packet.getLength();
				if (length<12) {
					continue;
				}
				// The mask drops the marker bit; the header grows by 4 bytes for each contributing
				// source counted in the low four bits of the first byte.
				int pt = buf[1] & 0x7f;
				int headerLength = 12 + 4*(buf[0] & 0x0f);
				if (pt==dtmfPT) {
					// The first payload byte is the telephone-event code. Codes 0 to 15 map to
					// DTMF_DIGITS in order. Other codes, and any event when dtmfterm is off, are
					// dropped.
					int event = buf[headerLength] & 0xff;
					if (dtmfterm && event<DTMF_DIGITS.length()) {
						dtmf = DTMF_DIGITS.charAt(event);
						break;
					}
				} else if (pt!=cnPT && length>headerLength) {
					out.write(buf,headerLength,length-headerLength);
					bytes += length-headerLength;
					lastAudio = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			System.err.println("RTPRecorder: " + e);
		}
		try {
			out.close();
		} catch (IOException e) {
			System.err.println("RTPRecorder: " + e);
		}
		state = 0;
		// Duration is bytes over 8, in milliseconds at 8000 one-byte samples a second: 4000 bytes
		// give 500. The size is read after close.
		listener.recordingStopped(bytes/8,file.length(),noinput,dtmf);
	}

	public int getState() { return state; }
	public long getMaxtime() { return maxtime; }
	public boolean doABeep() { return beep; }
	public String getURI() { return uri; }
	public AudListener getAudListener() { return audListener; }

	/// Where the caller must send the audio to record.
	public URI getMediaInputURI() {
		try {
			return URI.create("rtp://" + InetAddress.getLocalHost().getHostAddress() + ":" + socket.getLocalPort());
		} catch (IOException e) {
			return URI.create("rtp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort());
		}
	}

	public InputStream getRecording(String uri) throws FileNotFoundException {
		return new FileInputStream(new File(recordingDB,uri));
	}
}
