/*
 * Parses the stream with one shared DOM builder and builds one interpretation per interpretation
 * element found anywhere under the root, in document order. Each interpretation receives the
 * root's grammar attribute as its fallback.
 */
package com.ibm.voice.server.vc.nlsml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an NLSML recognition result into its interpretations, best first as the document lists
 * them.
 */
public class NLSMLProcessor {

	private final DocumentBuilder builder;

	public NLSMLProcessor() throws NLSMLException {
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new NLSMLException(e.getMessage());
		}
	}

	public NLSMLInterpretation[] process(InputStream nlsml) throws NLSMLException {
		Element result;
		try {
			// A DocumentBuilder is not thread-safe, so parses are serialized; the walk over the
			// parsed tree needs no lock.
			synchronized (builder) {
				result = builder.parse(nlsml).getDocumentElement();
			}
		} catch (SAXException e) {
			// SAX and I/O failures both become NLSMLException with just the message.
			throw new NLSMLException(e.getMessage());
		} catch (IOException e) {
			throw new NLSMLException(e.getMessage());
		}
		NodeList list = result.getElementsByTagName("interpretation");
		if (list.getLength()==0) {
			throw new NLSMLException("No interpretation in result");
		}
		NLSMLInterpretation[] interpretations = new NLSMLInterpretation[list.getLength()];
		for (int i=0;i<interpretations.length;i++) {
			interpretations[i] = new NLSMLInterpretation((Element)list.item(i),result.getAttribute("grammar"));
		}
		return interpretations;
	}
}
