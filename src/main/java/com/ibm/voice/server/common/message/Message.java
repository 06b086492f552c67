package com.ibm.voice.server.common.message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A text protocol message: a start line, ordered headers and a body. Header names are kept in lower
 * case; the wire form ends each line with CRLF and the headers with a blank line.
 */
public class Message {

	protected String startLine;
	protected Map headers = new LinkedHashMap();
	protected byte[] body;

	public void setStartLine(String startLine,boolean validate) throws ParseException {
		if (validate && new StringTokenizer(startLine," ").countTokens()<3) {
			throw new ParseException("Invalid start line:" + startLine);
		}
		this.startLine = startLine;
	}

	public String getStartLine() {
		return startLine;
	}

	/// A null value removes the header.
	public void setHeader(String name,String value) {
		String key = name.toLowerCase(Locale.ROOT);
		if (value==null) {
			headers.remove(key);
		} else {
			headers.put(key,value);
		}
	}

	public String getHeader(String name) {
		return (String)headers.get(name.toLowerCase(Locale.ROOT));
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	public void write(OutputStream os) throws IOException {
		os.write(head().getBytes(StandardCharsets.UTF_8));
		if (body!=null) {
			os.write(body);
		}
		os.flush();
	}

	/// The start line and headers in wire form, up to and including the blank line.
	protected String head() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(startLine).append("\r\n");
		for (Iterator it=headers.entrySet().iterator();it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		return sb.append("\r\n").toString();
	}

	public String toString() {
		return head() + (body==null ? "" : new String(body,StandardCharsets.UTF_8));
	}
}
