package com.ibm.voice.server.vc.nlsml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NLSMLInterpretation {

	private final String grammar;
	private final String semantic;
	private final NLSMLInput input;

	NLSMLInterpretation(Element interpretation,String resultGrammar) {
		String g = interpretation.getAttribute("grammar");
		grammar = g.length()>0 ? g : resultGrammar;
		NodeList instance = interpretation.getElementsByTagName("instance");
		semantic = instance.getLength()>0 ? instance.item(0).getTextContent().trim() : null;
		NodeList in = interpretation.getElementsByTagName("input");
		input = in.getLength()>0 ? new NLSMLInput((Element)in.item(0)) : null;
	}

	/// The grammar that matched: the interpretation's grammar attribute, else the result's.
	public String getGrammar() {
		return grammar;
	}

	/// The instance as an ECMAScript literal (the x-ibm-si-quoted model).
	public String getSemantic() {
		return semantic;
	}

	public NLSMLInput getInput() {
		return input;
	}
}
