/*
 * Wraps a document URI, which toString returns unchanged.
 */
package com.ibm.voice.server.vxp;

public class DocumentInfo
{
	private final String uri;

	public DocumentInfo (String uri)
	{
		this.uri = uri;
	}

	public String toString ()
	{
		return uri;
	}
}
