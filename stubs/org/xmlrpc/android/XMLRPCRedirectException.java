// Stand-in for the XMLRPCRedirectException of the android-xmlrpc variant the app used (that library
// is not served): a redirect to another server URL. Connector catches it; the aXMLRPC-backed
// XMLRPCClient here never throws it, since aXMLRPC does not report where a redirect points.
package org.xmlrpc.android;

public class XMLRPCRedirectException extends XMLRPCException {

	private static final long serialVersionUID = 1L;

	private final String redirectUrl;

	public XMLRPCRedirectException(String redirectUrl) {
		super("Redirect to " + redirectUrl);
		this.redirectUrl = redirectUrl;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
