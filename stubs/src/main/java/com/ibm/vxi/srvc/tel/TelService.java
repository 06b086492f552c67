// Stand-in for the VoiceXML interpreter's API, which is not available here.
package com.ibm.vxi.srvc.tel;

import com.ibm.vxi.srvc.Service;

public interface TelService extends Service {
}
