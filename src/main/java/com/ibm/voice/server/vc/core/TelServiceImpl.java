package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.tel.TelService;

import java.util.Locale;

/**
 * The interpreter's handle on the telephony of the call; the source of its disconnect event.
 */
final class TelServiceImpl implements TelService {
	TelServiceImpl(MRCPPlatform platform,Locale locale) {
	}
}
