// Stand-in for android-xmlrpc's XMLRPCClient (the android-xmlrpc library is not served): a thin
// replacement that hands each call to aXMLRPC (de.timroes.axmlrpc, default flags). Structs come
// back as Map, arrays as Object[], as aXMLRPC gives them.
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URI;

public class XMLRPCClient {

	private final de.timroes.axmlrpc.XMLRPCClient client;

	public XMLRPCClient(URI uri) {
		try {
			client = new de.timroes.axmlrpc.XMLRPCClient(uri.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Calls method on the server with params (null for none) and returns its reply. A fault, an
	 * HTTP error or an unreadable reply comes as XMLRPCException. aXMLRPC does not tell where an
	 * HTTP 301/302 points (without its FLAGS_FORWARD it fails the call), so that too is a plain
	 * XMLRPCException, never an XMLRPCRedirectException.
	 */
	public Object call(String method, Object[] params) throws XMLRPCException {
		try {
			return client.call(method, params);
		} catch (de.timroes.axmlrpc.XMLRPCException e) {
			throw new XMLRPCException(e);
		}
	}
}
