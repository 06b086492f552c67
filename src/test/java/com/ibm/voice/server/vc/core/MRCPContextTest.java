/*
 * Checks how MRCPContext stores and maps properties. A VoiceXML name feeds its MRCP header, a name
 * outside that set goes only to vendorProps, and a default gives way to a system property. Also
 * checks the duration parser and the static helpers for status codes, language tags and media
 * types.
 */
package com.ibm.voice.server.vc.core;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.Message;

import java.util.Locale;
import org.junit.After;
import org.junit.Test;

public class MRCPContextTest {

	@After
	public void tearDown() {
		// The test sets this system property, so it is cleared for later tests.
		System.clearProperty("com.ibm.voice.server.vc.vxml.timeout");
	}

	@Test
	public void propertiesSettingsAndHeaderRules() {
		MRCPContext ctx = new MRCPContext() {
			public void handleEvent(Message msg) {}
		};
		ctx._allocate();
		ctx.setProperty("confidencelevel","0.8");
		ctx.setProperty("com.example.gain","3");
		assertEquals("0.8",ctx.pMap("confidence-threshold"));
		assertEquals("3",ctx.vendorProps.get("com.example.gain"));
		assertNull(ctx.vxmlProps.get("com.example.gain"));
		assertEquals("5000",ctx.pMap("no-input-timeout"));
		System.setProperty("com.ibm.voice.server.vc.vxml.timeout","700");
		assertEquals("700",ctx.pMap("no-input-timeout"));
		assertNull(ctx.pMap("sensitivity-level"));
		assertTrue(ctx.getPropertyAsBoolean("dtmfterm"));

		assertEquals(30000L,Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.record.maxtime"));
		assertEquals(700L,Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.timeout"));
		// A value may carry a unit: 700 and 500ms both read as milliseconds.
		System.setProperty("com.ibm.voice.server.vc.vxml.timeout","500ms");
		assertEquals(500L,Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.timeout"));

		assertEquals(200,MRCPContext.getStatusCode("RTSP/1.0 200 OK"));
		// The code is taken from either shape: the second token of a status line, the third of an
		// MRCP response.
		assertEquals(407,MRCPContext.getStatusCode("MRCP/1.0 12 407 COMPLETE"));
		assertEquals("en-US",MRCPContext._rfc1766(Locale.US));
		assertNull(MRCPContext._rfc1766(null));
		assertEquals("application/synthesis+ssml",MRCPContext.getMediaType("<speak/>"));
		assertEquals("text/plain",MRCPContext.getMediaType("Hello"));
	}
}
