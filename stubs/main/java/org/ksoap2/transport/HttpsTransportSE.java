// Stand-in for ksoap2-android's org.ksoap2.transport.HttpsTransportSE: the HTTPS form of HttpTransportSE
// built from host, port and file, written for this project from its callers.
package org.ksoap2.transport;

/**
 * Calls https://host:port/file with the platform's default trust.
 */
public class HttpsTransportSE extends HttpTransportSE {

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		super("https://" + host + ":" + port + (file.startsWith("/") ? file : "/" + file), timeout);
	}
}
