/*
 * Hands out UDP sockets bound to a port the system picks; a failure to bind becomes an unchecked
 * IllegalStateException.
 */
package com.ibm.voice.server.vc.media;

import java.net.DatagramSocket;
import java.net.SocketException;

public final class RTPSocketFactory {

	private RTPSocketFactory() {
	}

	/// A socket on a free local port.
	public static DatagramSocket getRTPSocket() {
		try {
			return new DatagramSocket(0);
		} catch (SocketException e) {
			throw new IllegalStateException("No RTP socket:" + e.getMessage(),e);
		}
	}
}
