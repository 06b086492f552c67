package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceUnavailableException;

import java.util.Locale;
import java.util.Map;

/**
 * The platform of one call: created when the call arrives, released when it ends.
 */
public final class MRCPPlatformImpl extends MRCPPlatform {

	private static final String CLASS_NAME = "MRCPPlatformImpl";

	public MRCPPlatformImpl(String sid,CallControlManager ccm) {
		final String methodName = "MRCPPlatformImpl";
		this.sid = sid;
		TRACER.entry(sid,CLASS_NAME,methodName,ccm);
		_allocate();
		_setCallControlManager(ccm);
		TRACER.exit(sid,CLASS_NAME,methodName);
	}

	/// Type 0 synthesis, 1 audio, 2 recognition, 3 telephony, 4 control.
	public Service getService(int type,Locale locale) throws ServiceUnavailableException {
		return get(type,locale);
	}

	public Map getExitValue() {
		return exitValue;
	}

	public void release() {
		_reset();
		_deallocate();
	}
}
