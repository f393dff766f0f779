// Stand-in for android-xmlrpc's XMLRPCException (the android-xmlrpc library is not served): what
// XMLRPCClient.call throws when a call fails, wrapping aXMLRPC's exception.
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
