package com.ibm.voice.server.common.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MessageFactory {

	private MessageFactory() {
	}

	public static Message createMessage() {
		return new Message();
	}

	/**
	 * Reads one message in wire form; the body is as long as its content-length header says.
	 * Returns null at the end of the stream.
	 */
	public static Message createMessage(InputStream is) throws IOException,ParseException {
		String line = readLine(is);
		while (line!=null && line.length()==0) {
			line = readLine(is);
		}
		if (line==null) {
			return null;
		}
		Message msg = new Message();
		msg.setStartLine(line,true);
		while ((line = readLine(is))!=null && line.length()>0) {
			int colon = line.indexOf(':');
			if (colon<1) {
				throw new ParseException("Invalid header:" + line);
			}
			msg.setHeader(line.substring(0,colon).trim(),line.substring(colon+1).trim());
		}
		String length = msg.getHeader("content-length");
		if (length!=null) {
			int n;
			try {
				n = Integer.parseInt(length);
			} catch (NumberFormatException e) {
				throw new ParseException("Invalid content-length:" + length);
			}
			byte[] body = new byte[n];
			for (int off=0,red;off<n;off+=red) {
				if ((red = is.read(body,off,n-off))<0) {
					throw new EOFException("Message body ended after " + off + " of " + n + " bytes");
				}
			}
			msg.setBody(body);
		}
		return msg;
	}

	/// One line without its CR LF ending, or null at the end of the stream.
	private static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(80);
		int c;
		while ((c = is.read())!=-1 && c!='\n') {
			if (c!='\r') {
				line.write(c);
			}
		}
		if (c==-1 && line.size()==0) {
			return null;
		}
		return new String(line.toByteArray(),StandardCharsets.UTF_8);
	}
}
