/*
 * Formats each call as one space-separated line of kind, level, session id, class.method and the
 * arguments, and prints it only when the tracer was built with on. entry and exit use level 0 and
 * add a suffix to the method name.
 */
package com.ibm.voice.server.vc.core;

/**
 * Prints one line to System.err for each call while it is on.
 */
final class Tracer {

	private final String kind;
	private final boolean on;

	Tracer(String kind,boolean on) {
		this.kind = kind;
		this.on = on;
	}

	void entry(Object sid,String cn,String mn,Object... args) {
		print(sid,0L,cn,mn + " entry",args);
	}

	void exit(Object sid,String cn,String mn,Object... args) {
		print(sid,0L,cn,mn + " exit",args);
	}

	void trace(Object sid,long level,String cn,String mn,Object... args) {
		print(sid,level,cn,mn,args);
	}

	void exception(Object sid,long level,String cn,String mn,Throwable t) {
		print(sid,level,cn,mn,new Object[] {t});
	}

	void textMessage(Object sid,long level,String cn,String mn,Object... args) {
		print(sid,level,cn,mn,args);
	}

	private void print(Object sid,long level,String cn,String mn,Object[] args) {
		if (!on) {
			return;
		}
		// For example kind "VC", level 2, sid "s1", cn "A", mn "run" and one argument 7 print "VC
		// 2 s1 A.run 7".
		StringBuffer sb = new StringBuffer(kind).append(' ').append(level).append(' ').append(sid);
		sb.append(' ').append(cn).append('.').append(mn);
		for (int i=0;i<args.length;i++) {
			sb.append(' ').append(args[i]);
		}
		System.err.println(sb.toString());
	}
}
