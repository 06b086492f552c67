/*
 * Drives VXPRuntimeToolkit through a session's life: start, event callbacks, document loads and
 * debugger requests. A listener collects every VXMLEV message the toolkit sends into a queue for
 * checking. Status messages carry a number that the runtime keeps across sessions: RUNNING is 1,
 * STOPPED is 2, and a second session then uses 3 and 4. setUp points the toolkit's source
 * directory at a fresh temporary folder, where debug sessions keep their saved documents.
 */
package com.ibm.voice.server.vxp;

import static org.junit.Assert.*;

import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.Locator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VXPRuntimeToolkitTest
{
	private File sourceDir;
	/**
	 * Unbounded, so messages sent before the test reads them pile up here in order.
	 */
	private final LinkedBlockingQueue sent = new LinkedBlockingQueue();
	private final VXPRuntimeToolkit runtime = new VXPRuntimeToolkit();

	@Before
	public void setUp () throws Exception
	{
		sourceDir = Files.createTempDirectory("vxpsrc").toFile();
		System.setProperty("com.ibm.voice.server.vxp.sourceDirectory", sourceDir.getPath());
	}

	@After
	public void tearDown ()
	{
		// Only the servlet property is cleared, because one test sets it. The next setUp replaces
		// the source directory.
		System.clearProperty("com.ibm.voice.server.vxp.sourceServlet");
	}

	/**
	 * The toolkit string goes in under the "ibm-toolkit" session key. The RUNNING message is read
	 * and dropped here, so each test's own messages start at number 2.
	 */
	private void start (String toolkit)
	{
		runtime.start(new VXPListener()
		{
			public void info (VXMLEVMessage msg)
			{
				sent.add(msg);
			}
		}, new VSession(Collections.singletonMap("ibm-toolkit", toolkit)), new DocumentInfo("a.vxml"));
		assertTrue(next().getStartLine().startsWith("VXML-RUNNING "));
	}

	/**
	 * Fails with "no message sent" after 5 seconds. InterruptedException becomes an
	 * AssertionError, so callers need not declare it.
	 */
	private VXMLEVMessage next ()
	{
		try
		{
			VXMLEVMessage msg = (VXMLEVMessage) sent.poll(5, TimeUnit.SECONDS);
			assertNotNull("no message sent", msg);
			return msg;
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void debugSessionHasItsOwnDirectoryUntilStopped ()
	{
		// A toolkit value containing "debug" creates one entry in the source directory until stop.
		// A null toolkit creates none.
		start("run debug");
		assertEquals(1, sourceDir.list().length);
		runtime.stop(null);
		assertEquals("VXML-STOPPED 2 VXMLEV/1.0", next().getStartLine());
		assertEquals(0, sourceDir.list().length);

		start(null);
		assertEquals(0, sourceDir.list().length);
		runtime.stop(null);
		assertEquals("VXML-STOPPED 4 VXMLEV/1.0", next().getStartLine());
	}

	@Test
	public void statusAndReportsAreNumberedInOrder () throws Exception
	{
		// Nothing is read until after stop. The five messages queue up and must carry numbers 2 to
		// 6 in call order.
		start("debug");
		runtime.log(new LogEvent(this, "logged"));
		runtime.output(new TurnOutputEvent(this, "Hello"));
		runtime.input(new TurnInputEvent(this, "yes"));
		runtime.error("liid", new IllegalStateException("bad"), "more");
		runtime.stop(null);
		VXMLEVMessage msg = next();
		assertEquals("VXML-LOG 2 VXMLEV/1.0", msg.getStartLine());
		assertEquals("logged", msg.getContent());
		msg = next();
		assertEquals("VXML-OUTPUT 3 VXMLEV/1.0", msg.getStartLine());
		assertEquals("Hello", msg.getContent());
		msg = next();
		assertEquals("VXML-INPUT 4 VXMLEV/1.0", msg.getStartLine());
		assertEquals("yes", msg.getContent());
		msg = next();
		assertEquals("VXML-ERROR 5 VXMLEV/1.0", msg.getStartLine());
		// The cause header holds the exception's toString, and info holds the third argument.
		assertEquals("java.lang.IllegalStateException: bad", msg.getHeader("cause"));
		assertEquals("more", msg.getHeader("info"));
		assertEquals("VXML-STOPPED 6 VXMLEV/1.0", next().getStartLine());
	}

	@Test
	public void documentsAreSavedAndAnnounced () throws Exception
	{
		start("debug");
		byte[] doc = "<vxml/>".getBytes("UTF-8");
		// Locators (3,5) and (10,1) are expected to join as "3,5|10,1".
		runtime.documentLoaded(new DocumentEv(this, "http://h/a.vxml", doc, "UTF-8",
				new Locator[] { new Locator(3, 5), new Locator(10, 1) }));
		VXMLEVMessage msg = next();
		assertEquals("VXML-DOC-LOADED 2 VXMLEV/1.0", msg.getStartLine());
		assertEquals("http://h/a.vxml", msg.getHeader("uri"));
		assertEquals("3,5|10,1", msg.getHeader("breakpoints"));
		assertEquals("application/voicexml+xml; charset=UTF-8", msg.getHeader("content-type"));
		File saved = new File(new java.net.URI(msg.getHeader("content-location")));
		// The saved file is named after the message number, so message 2 gives "2.vxml". Its
		// content-location is a file URI.
		assertEquals("2.vxml", saved.getName());
		assertArrayEquals(doc, Files.readAllBytes(saved.toPath()));

		System.setProperty("com.ibm.voice.server.vxp.sourceServlet", "http://h/src");
		runtime.documentLoaded(new DocumentEv(this, "b.vxml", doc, "UTF-8", new Locator[] { new Locator(1, 1) }));
		assertEquals("http://h/src?3.vxml", next().getHeader("content-location"));

		// With no locators, the test expects neither a breakpoints header nor a content-location
		// header.
		runtime.documentLoaded(new DocumentEv(this, "c.vxml", doc, "UTF-8", null));
		msg = next();
		assertEquals("c.vxml", msg.getHeader("uri"));
		assertNull(msg.getHeader("breakpoints"));
		assertNull(msg.getHeader("content-location"));

		runtime.documentUnloaded(new DocumentEv(this, "c.vxml", null, null, null));
		msg = next();
		assertEquals("VXML-DOC-UNLOADED 5 VXMLEV/1.0", msg.getStartLine());
		assertEquals("c.vxml", msg.getHeader("uri"));
	}

	private VXMLEVMessage request (int type, String body) throws Exception
	{
		// The number 40 + type comes back in the reply, so a type 5 request is answered as
		// "VXMLEV/1.0 45 200 OK".
		VXMLEVMessage msg = new VXMLEVMessage("VXML-REQUEST", 40 + type);
		if (body != null)
		{
			msg.setBody(body);
		}
		runtime.handleEvent(new VXPEvent(msg, type));
		return msg;
	}

	@Test
	public void breakpointPausesUntilResumedAndAnswersTheDebugger () throws Exception
	{
		start("debug");
		// Sent before any breakpoint; the next message expected is BREAKPOINT 2, so this request
		// must produce nothing.
		request(5, "1");
		// breakpoint blocks until it is resumed, so it runs on its own thread. The script defines
		// x and o in the breakpoint's scope.
		Thread browser = new Thread()
		{
			public void run ()
			{
				runtime.breakpoint(new BreakpointEv(this, "a.vxml", new Locator(4, 2),
						"var x = 5; var o = {a:1, b:2};"));
			}
		};
		browser.start();
		VXMLEVMessage msg = next();
		assertEquals("VXML-BREAKPOINT 2 VXMLEV/1.0", msg.getStartLine());
		assertEquals("4,2", msg.getHeader("location"));

		// Type 5 evaluates the expression: with x = 5, "x + 1" gives content "6".
		request(5, "x + 1");
		msg = next();
		assertEquals("VXMLEV/1.0 45 200 OK", msg.getStartLine());
		assertEquals("6", msg.getContent());
		// Type 4 lists property names, so o gives "a,b". x is not an object, so the result header
		// is empty.
		request(4, "o");
		assertEquals("a,b", next().getHeader("result"));
		request(4, "x");
		assertEquals("", next().getHeader("result"));
		// Answering requests must not release the paused breakpoint.
		assertTrue(browser.isAlive());

		// Type 3 resumes; the browser thread is given 5 seconds to finish.
		request(3, null);
		browser.join(5000);
		assertFalse(browser.isAlive());
		request(5, "x");
		runtime.stop(null);
		// Replies do not use status numbers, so STOPPED is 3. The request made after resuming must
		// send nothing.
		assertEquals("VXML-STOPPED 3 VXMLEV/1.0", next().getStartLine());
	}

	@Test
	public void breakpointOutsideDebugModeDoesNotPause ()
	{
		// Without "debug" in the toolkit value, breakpoint returns at once on the test thread and
		// sends no message, so STOPPED is 2.
		start("run");
		runtime.breakpoint(new BreakpointEv(this, "a.vxml", new Locator(1, 1), null));
		runtime.stop(null);
		assertEquals("VXML-STOPPED 2 VXMLEV/1.0", next().getStartLine());
	}
}
