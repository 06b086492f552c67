package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Service;

import java.util.Locale;

/**
 * The platform's control service; its resolver fetches resources such as saved waveforms.
 */
final class CtrlServiceImpl implements Service {

	final ResourceResolver rr = new ResourceResolver();

	CtrlServiceImpl(MRCPPlatform platform,Locale locale) {
	}
}
