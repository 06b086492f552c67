/*
 * Answers property lookups from the map it was given, which it keeps rather than copies.
 */
package com.ibm.voice.server.vxp;

import java.util.Map;

public class VSession
{
	private final Map properties;

	public VSession (Map properties)
	{
		this.properties = properties;
	}

	public Object getProperty (String name)
	{
		return properties.get(name);
	}
}
