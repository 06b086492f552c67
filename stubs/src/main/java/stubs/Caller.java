// Stand-in for the telephone side of a call (the call control and the caller's phone): it
// receives the platform's RTP, sends its recorded audio and DTMF digits where the platform asks,
// and hangs up on request.
package stubs;

import com.ibm.voice.server.vc.CallControlManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class Caller implements CallControlManager {

	private static final int DTMF_PT = 101;

	private final DatagramSocket socket;
	private final byte[] audio;
	private final String digits;
	private final int codec;
	/// Bytes received, by RTP payload type.
	private final long[] received = new long[128];
	private HangupListener hangupListener;
	/// Counts the media input changes; a stream to an old destination stops.
	private volatile int generation;

	/// audioFile holds raw audio of the codec (or null); digits are sent after it (or null).
	public Caller(String audioFile,String digits,int codec) throws IOException {
		this.audio = (audioFile == null) ? new byte[0] : Files.readAllBytes(Paths.get(audioFile));
		this.digits = (digits == null) ? "" : digits;
		this.codec = codec;
		socket = new DatagramSocket(0,InetAddress.getLoopbackAddress());
		Thread t = new Thread("Caller-receiver") {
			public void run() {
				byte[] buf = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buf,buf.length);
				try {
					while (true) {
						socket.receive(packet);
						synchronized (received) {
							received[buf[1] & 0x7f] += Math.max(0,packet.getLength()-12);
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

	public long getAudioReceived(int payloadType) {
		synchronized (received) {
			return received[payloadType];
		}
	}

	public void setHangupListener(HangupListener hl) {
		hangupListener = hl;
	}

	public URI getMediaOutputURI() {
		return URI.create("rtp://" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()
				+ "?codec=" + codec + "&dtmf=" + DTMF_PT);
	}

	/// Streams the audio, then the digits, to the new destination.
	public void setMediaInputURI(final URI uri) {
		final int mine = ++generation;
		Thread t = new Thread("Caller-sender") {
			public void run() {
				try {
					InetAddress to = InetAddress.getByName(uri.getHost());
					byte[] packet = new byte[12+160];
					int seq = 0;
					int timestamp = 0;
					for (int off=0;off<audio.length && mine==generation;off+=160,seq++) {
						int n = Math.min(160,audio.length-off);
						header(packet,codec == 1 ? 8 : 0,seq,timestamp += n);
						System.arraycopy(audio,off,packet,12,n);
						socket.send(new DatagramPacket(packet,12+n,to,uri.getPort()));
						Thread.sleep(20);
					}
					// Each digit is an RFC 2833 event: three packets, the last with the end bit.
					for (int i=0;i<digits.length() && mine==generation;i++) {
						int event = "0123456789*#ABCD".indexOf(digits.charAt(i));
						timestamp += 800;
						for (int p=1;p<=3;p++,seq++) {
							header(packet,DTMF_PT,seq,timestamp);
							packet[12] = (byte)event;
							packet[13] = (byte)(p == 3 ? 0x8a : 0x0a);
							packet[14] = (byte)((p*400)>>8);
							packet[15] = (byte)(p*400);
							socket.send(new DatagramPacket(packet,16,to,uri.getPort()));
							Thread.sleep(20);
						}
					}
				} catch (Exception e) {
					if (mine == generation) {
						System.out.println("Caller: " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void header(byte[] packet,int payloadType,int seq,int timestamp) {
		packet[0] = (byte)0x80;
		packet[1] = (byte)payloadType;
		packet[2] = (byte)(seq>>8);
		packet[3] = (byte)seq;
		for (int i=0;i<4;i++) {
			packet[4+i] = (byte)(timestamp>>(24-8*i));
			packet[8+i] = (byte)(0x5eed>>(24-8*i));
		}
	}

	public void disconnect(HashMap namelist) {
		System.out.println("Caller: disconnected by the platform, namelist " + namelist);
	}

	/// The caller hangs up.
	public void hangup() {
		hangupListener.hangup();
	}

	public void close() {
		generation++;
		socket.close();
	}
}
