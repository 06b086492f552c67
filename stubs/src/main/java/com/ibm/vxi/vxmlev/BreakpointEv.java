// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.vxmlev;

import java.util.EventObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs the given script once in a fresh Rhino scope, then evaluates later expressions there; eval
 * returns error messages as text, getPropertyNames returns null on errors.
 */
public class BreakpointEv extends EventObject {
	private final String uri;
	private final Locator locator;
	/// The one scope the script at the breakpoint ran in; eval and getPropertyNames use it too.
	private final Scriptable scope;

	public BreakpointEv(Object source,String uri,Locator locator,String script) {
		super(source);
		this.uri = uri;
		this.locator = locator;
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			if (script != null) {
				cx.evaluateString(scope,script,uri,1,null);
			}
		} finally {
			Context.exit();
		}
	}

	public String getDocumentURI() { return uri; }
	public Locator getLocator() { return locator; }

	public String eval(String expression) {
		Context cx = Context.enter();
		try {
			return Context.toString(cx.evaluateString(scope,expression,"eval",1,null));
		} catch (RhinoException e) {
			return e.getMessage();
		} finally {
			Context.exit();
		}
	}

	public String[] getPropertyNames(String expression) {
		Context cx = Context.enter();
		try {
			Object o = cx.evaluateString(scope,expression,"eval",1,null);
			if (!(o instanceof Scriptable)) {
				return null;
			}
			Object[] ids = ((Scriptable)o).getIds();
			String[] names = new String[ids.length];
			for (int i=0;i<ids.length;i++) {
				names[i] = String.valueOf(ids[i]);
			}
			return names;
		} catch (RhinoException e) {
			return null;
		} finally {
			Context.exit();
		}
	}
}
