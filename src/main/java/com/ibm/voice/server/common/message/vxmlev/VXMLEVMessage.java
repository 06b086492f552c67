package com.ibm.voice.server.common.message.vxmlev;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * A message between the runtime and a debugger client. Requests start with "METHOD seq
 * VXMLEV/1.0", responses with "VXMLEV/1.0 seq STATUS".
 */
public class VXMLEVMessage extends Message {

	public static final String VERSION = "VXMLEV/1.0";
	public static final String JAVA_MIME_TYPE = "application/x-java-serialized-object";

	private VXMLEVMessage() {
	}

	public VXMLEVMessage(String method,int seq) {
		startLine = method + " " + seq + " " + VERSION;
	}

	/// The response carries this message's sequence number.
	public VXMLEVMessage createResponse(String status) {
		StringTokenizer st = new StringTokenizer(startLine," ");
		st.nextToken();
		VXMLEVMessage response = new VXMLEVMessage();
		response.startLine = VERSION + " " + st.nextToken() + " " + status;
		return response;
	}

	public void setBody(String text) throws ParseException {
		try {
			setBody(text.getBytes(charset()));
		} catch (UnsupportedEncodingException e) {
			throw new ParseException("Unsupported charset:" + e.getMessage());
		}
		setHeader("content-length",Integer.toString(body.length));
	}

	public void setBodyJava(Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.close();
		setHeader("content-type",JAVA_MIME_TYPE);
		setBody(baos.toByteArray());
		setHeader("content-length",Integer.toString(body.length));
	}

	/// The deserialized object of a serialized body, else the body as text; null without a body.
	public Object getContent() {
		if (body==null) {
			return null;
		}
		try {
			if (isJava()) {
				return new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
			}
			return new String(body,charset());
		} catch (IOException e) {
			return e.toString();
		} catch (ClassNotFoundException e) {
			return e.toString();
		}
	}

	public String toString() {
		return isJava() ? head() + getContent() : super.toString();
	}

	private boolean isJava() {
		String type = getHeader("content-type");
		return type!=null && type.startsWith(JAVA_MIME_TYPE);
	}

	/// The charset parameter of content-type, UTF-8 when there is none.
	private String charset() {
		String type = getHeader("content-type");
		int i = (type==null) ? -1 : type.indexOf("charset=");
		return (i<0) ? "UTF-8" : type.substring(i+8).trim();
	}
}
