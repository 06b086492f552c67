/*
 * Opens a resource by URL and turns any I/O failure into the service layer's ResourceException.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

final class ResourceResolver {

	/// Opens uri, resolved against base when there is one.
	InputStream resolveResource(String base,String uri,String accept,Map props,Hashtable cookies) throws ResourceException {
		try {
			URL url = (base == null) ? new URL(uri) : new URL(new URL(base),uri);
			return url.openStream();
		} catch (IOException e) {
			throw new ResourceException(e.toString());
		}
	}
}
