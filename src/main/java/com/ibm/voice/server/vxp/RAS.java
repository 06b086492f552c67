package com.ibm.voice.server.vxp;

/**
 * Trace and error log of the runtime, one line each to System.err. Level 1 and 3 traces print when
 * the system property com.ibm.voice.server.vxp.trace is at least that level. Message keys are
 * printed with their arguments; their texts are not part of this project.
 */
public final class RAS
{
	private static final int LEVEL = Integer.getInteger("com.ibm.voice.server.vxp.trace", 0).intValue();

	private RAS ()
	{
	}

	public static boolean isL1 ()
	{
		return LEVEL >= 1;
	}

	public static boolean isL3 ()
	{
		return LEVEL >= 3;
	}

	public static void err (String cid, String cn, String mn, Object... args)
	{
		print("ERR", cid, cn, mn, args);
	}

	public static void l1 (String cid, String cn, String mn, Object... args)
	{
		if (isL1())
		{
			print("L1", cid, cn, mn, args);
		}
	}

	public static void l3 (String cid, String cn, String mn, Object... args)
	{
		if (isL3())
		{
			print("L3", cid, cn, mn, args);
		}
	}

	public static void enter (String cid, String cn, String mn, Object... args)
	{
		l3(cid, cn, mn + " entry", args);
	}

	public static void exit (String cid, String cn, String mn, Object... args)
	{
		l3(cid, cn, mn + " exit", args);
	}

	private static void print (String level, String cid, String cn, String mn, Object[] args)
	{
		StringBuffer sb = new StringBuffer(level).append(' ').append(cid).append(' ')
				.append(cn).append('.').append(mn);
		for (int i = 0; i < args.length; i++)
		{
			sb.append(' ').append(args[i]);
		}
		System.err.println(sb.toString());
	}
}
