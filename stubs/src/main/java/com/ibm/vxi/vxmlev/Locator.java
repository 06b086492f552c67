// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.vxmlev;

public class Locator {
	private final int line;
	private final int column;

	public Locator(int line,int column) {
		this.line = line;
		this.column = column;
	}

	public int getLine() { return line; }
	public int getColumn() { return column; }
}
