package com.ibm.voice.server.vxp;

public final class Config
{
	private Config ()
	{
	}

	/** Where debug sessions keep the documents they send to the client. */
	public static String getVoicexmlSourceDirectory ()
	{
		return System.getProperty("com.ibm.voice.server.vxp.sourceDirectory",
				System.getProperty("java.io.tmpdir"));
	}

	/** The servlet that serves those documents, or null to send file URIs. */
	public static String getVoicexmlSourceServlet ()
	{
		return System.getProperty("com.ibm.voice.server.vxp.sourceServlet");
	}
}
