/*
 * Feeds NLSML result documents to NLSMLProcessor and checks the interpretations it returns. It
 * covers grammar inheritance from the result element, how input modes map to numbers, the nomatch
 * flag, and rejection of malformed input.
 */
package com.ibm.voice.server.vc.nlsml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class NLSMLProcessorTest {

	/**
	 * Encodes the text as UTF-8 and parses it with a new processor each time.
	 */
	private NLSMLInterpretation[] process(String xml) throws Exception {
		return new NLSMLProcessor().process(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void resultsParseToModeContentConfidenceGrammarAndInstance() throws Exception {
		// The first interpretation has no grammar attribute and should take "11" from the result
		// element. The second sets its own "12".
		NLSMLInterpretation[] r = process("<result grammar=\"11\">"
				+ "<interpretation confidence=\"0.9\"><instance>\"red car\"</instance>"
				+ "<input mode=\"speech\" confidence=\"0.9\">red car</input></interpretation>"
				+ "<interpretation grammar=\"12\"><instance>{a:1}</instance>"
				+ "<input mode=\"voice\" confidence=\"0.6\">red</input></interpretation></result>");
		assertEquals(2,r.length);
		assertEquals("11",r[0].getGrammar());
		assertEquals("\"red car\"",r[0].getSemantic());
		assertEquals(1,r[0].getInput().getMode());
		assertEquals("red car",r[0].getInput().getContent());
		assertEquals(0.9f,r[0].getInput().getConfidence(),0f);
		assertFalse(r[0].getInput().isNomatch());
		assertEquals("12",r[1].getGrammar());
		// Both "speech" and "voice" are expected to map to mode 1.
		assertEquals(1,r[1].getInput().getMode());

		r = process("<result><interpretation grammar=\"3\"><instance>\"12\"</instance>"
				+ "<input mode=\"dtmf\" confidence=\"1.0\">12</input></interpretation></result>");
		// "dtmf" maps to mode 2.
		assertEquals(2,r[0].getInput().getMode());
		assertEquals("12",r[0].getInput().getContent());

		r = process("<result grammar=\"4\"><interpretation><instance>\"blue\"</instance>"
				+ "<input mode=\"speech\" confidence=\"0.25\"><nomatch/>blue</input></interpretation></result>");
		assertTrue(r[0].getInput().isNomatch());
		assertEquals("blue",r[0].getInput().getContent());

		// An empty result and an unclosed document must both throw NLSMLException.
		String[] bad = {"<result/>", "<result><interpretation>"};
		for (int i=0;i<bad.length;i++) {
			try {
				process(bad[i]);
				fail(bad[i]);
			} catch (NLSMLException expected) {
			}
		}
	}
}
