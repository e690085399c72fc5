// Stand-in for ksoap2-android's org.ksoap2.SoapFault: a SOAP Fault in the reply, written for this project
// from its callers.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP 1.1 Fault read from the reply body: faultcode and faultstring.
 */
public class SoapFault extends IOException {

	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
	}
}
