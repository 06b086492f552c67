package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Service;

import java.util.Locale;

/**
 * The interpreter's handle on a service of the platform for one locale; the platform does the work.
 */
final class AudServiceImpl implements Service {
	AudServiceImpl(MRCPPlatform platform,Locale locale) {
	}
}
