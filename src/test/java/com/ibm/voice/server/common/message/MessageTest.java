/*
 * Checks the message classes. A message is written to bytes and read back twice from one stream.
 * Malformed start lines and headers are rejected with ParseException. VXMLEV bodies are encoded by
 * the content-type charset, and responses echo the sequence number.
 */
package com.ibm.voice.server.common.message;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class MessageTest
{
	@Test
	public void wireFormRoundTrips () throws Exception
	{
		Message msg = MessageFactory.createMessage();
		msg.setStartLine("ANNOUNCE rtsp://h/media RTSP/1.0", true);
		msg.setHeader("CSeq", "3");
		msg.setHeader("Content-Length", "5");
		msg.setHeader("gone", "x");
		// Setting a header to null removes it whatever its case, and header names are written in
		// lowercase.
		msg.setHeader("GONE", null);
		// ISO-8859-1 gives one byte per character, so the five characters match Content-Length 5.
		msg.setBody("héllo".getBytes("ISO-8859-1"));
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		msg.write(wire);
		// Written twice so the reader must stop at the end of the first body; the third read finds
		// the stream empty and gets null.
		msg.write(wire);
		assertTrue(wire.toString("ISO-8859-1").startsWith(
				"ANNOUNCE rtsp://h/media RTSP/1.0\r\ncseq: 3\r\ncontent-length: 5\r\n\r\nh\u00e9llo"));

		ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
		for (int i = 0; i < 2; i++)
		{
			Message read = MessageFactory.createMessage(in);
			assertEquals(msg.getStartLine(), read.getStartLine());
			assertEquals("3", read.getHeader("CSEQ"));
			assertNull(read.getHeader("gone"));
			assertArrayEquals(msg.getBody(), read.getBody());
		}
		assertNull(MessageFactory.createMessage(in));
	}

	@Test
	public void malformedMessagesAreParseExceptions () throws Exception
	{
		Message msg = MessageFactory.createMessage();
		msg.setStartLine("200 OK", false);
		try
		{
			// The same line is accepted with false and rejected with true.
			msg.setStartLine("200 OK", true);
			fail();
		}
		catch (ParseException expected)
		{
		}
		// A start line with two tokens, a header without a colon, and a non-numeric
		// Content-Length.
		String[] bad = { "TWO TOKENS\r\n\r\n", "A B C\r\nno colon\r\n\r\n", "A B C\r\ncontent-length: x\r\n\r\n" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				MessageFactory.createMessage(new ByteArrayInputStream(bad[i].getBytes("UTF-8")));
				fail(bad[i]);
			}
			catch (ParseException expected)
			{
			}
		}
	}

	@Test
	public void vxmlevBodiesAndResponses () throws Exception
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-EVAL", 7);
		msg.setHeader("content-type", "text/plain; charset=UTF-16");
		msg.setBody("x + 1");
		// UTF-16 writes a 2-byte byte-order mark and then 2 bytes per character: 2 + 5*2 = 12.
		assertEquals(12, msg.getBody().length);
		assertEquals("x + 1", msg.getContent());
		msg.setHeader("content-type", "text/plain; charset=no-such-charset");
		try
		{
			msg.setBody("x");
			fail();
		}
		catch (ParseException expected)
		{
		}

		VXMLEVMessage response = msg.createResponse("200 OK");
		// The response start line carries the request's sequence number 7.
		assertEquals("VXMLEV/1.0 7 200 OK", response.getStartLine());
		response.setBodyJava(Integer.valueOf(6));
		assertEquals(Integer.valueOf(6), response.getContent());
		assertTrue(response.toString().endsWith("\r\n\r\n6"));
	}
}
