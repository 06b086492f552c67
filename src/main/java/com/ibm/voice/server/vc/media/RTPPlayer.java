/*
 * One daemon sender thread takes queued streams one at a time, cuts each into 160-byte frames
 * behind a 12-byte RTP header and sends them to the sink 20 ms apart. The queue, the stop counter
 * and the running flag are shared with callers under the object's lock. The listener hears of each
 * stream read to its end with no stop in between.
 */
package com.ibm.voice.server.vc.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;

/**
 * Sends queued raw codec audio as RTP to the media sink: 160 bytes (20 ms) a packet, paced in real
 * time by one sender thread.
 */
public class RTPPlayer implements Runnable {

	private static final int FRAME = 160;
	private static final long PTIME = 20;

	private final DatagramSocket socket;
	private final LinkedList queue = new LinkedList();
	private final Thread sender;
	/**
	 * Fixed for the player's life, so every packet it sends carries the same source identifier.
	 */
	private final int ssrc = (int)System.nanoTime();
	private RTPPlayerListener listener;
	private InetAddress sinkAddress;
	private int sinkPort;
	private int payloadType;
	private int seq;
	private int timestamp;
	/// Counts the calls of stop(); a stream being sent is dropped when it changes.
	private int stops;
	private boolean running = true;

	public RTPPlayer(String name,DatagramSocket socket) {
		this.socket = socket;
		sender = new Thread(this,"RTPPlayer-" + name);
		sender.setDaemon(true);
		sender.start();
	}

	public void setPlayerListener(RTPPlayerListener listener) {
		this.listener = listener;
	}

	/// Codec 0 is sent as payload type 0 (mu-law), codec 1 as 8 (A-law).
	public void setMediaSink(InetAddress address,int port,int codec) {
		sinkAddress = address;
		sinkPort = port;
		payloadType = (codec==1) ? 8 : 0;
	}

	public synchronized void play(InputStream is,long id) {
		queue.add(new Object[] {is,Long.valueOf(id)});
		notifyAll();
	}

	/// Drops the audio being sent and all queued audio, without completion calls.
	public synchronized void stop() {
		stops++;
		queue.clear();
	}

	public void teardown() {
		synchronized (this) {
			running = false;
			queue.clear();
			notifyAll();
		}
		// The interrupt ends a wait or sleep of the sender; otherwise the running flag, checked
		// before each frame, ends it.
		sender.interrupt();
	}

	public void run() {
		byte[] packet = new byte[12+FRAME];
		try {
			while (true) {
				Object[] item;
				int stopCount;
				synchronized (this) {
					while (running && queue.isEmpty()) {
						wait();
					}
					if (!running) {
						return;
					}
					item = (Object[])queue.removeFirst();
					// Captured together with the stream, so any stop() after this point is seen by
					// the checks below.
					stopCount = stops;
				}
				InputStream is = (InputStream)item[0];
				long next = System.currentTimeMillis();
				boolean dropped = false;
				try {
					int red;
					while ((red = is.readNBytes(packet,12,FRAME))>0) {
						synchronized (this) {
							dropped = stops!=stopCount || !running;
						}
						if (dropped) {
							break;
						}
						send(packet,red);
						// Deadlines count from the stream's start, so a late frame is sent without
						// sleeping until the schedule is met; frame k, counting from 0, leaves
						// about 20k ms after the start.
						next += PTIME;
						long wait = next - System.currentTimeMillis();
						if (wait>0) {
							Thread.sleep(wait);
						}
					}
					is.close();
				} catch (IOException e) {
					// A read or send failure is printed, and the stream still counts as finished
					// unless stop() was called.
					System.err.println("RTPPlayer: " + e);
				}
				synchronized (this) {
					dropped |= stops!=stopCount;
				}
				if (!dropped && listener!=null) {
					listener.audioOutputComplete(((Long)item[1]).longValue());
				}
			}
		} catch (InterruptedException e) {
			// teardown
		}
	}

	private void send(byte[] packet,int length) throws IOException {
		packet[0] = (byte)0x80;
		packet[1] = (byte)payloadType;
		packet[2] = (byte)(seq>>8);
		packet[3] = (byte)seq;
		for (int i=0;i<4;i++) {
			packet[4+i] = (byte)(timestamp>>(24-8*i));
			packet[8+i] = (byte)(ssrc>>(24-8*i));
		}
		seq = (seq+1) & 0xffff;
		// One byte is one sample, so a full frame advances the timestamp by 160.
		timestamp += length;
		socket.send(new DatagramPacket(packet,12+length,sinkAddress,sinkPort));
	}
}
