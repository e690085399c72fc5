// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: a text value read from a SOAP
// reply, written for this project from its callers.
package org.ksoap2.serialization;

/**
 * A text-only element of the reply; toString() gives its text.
 */
public class SoapPrimitive {

	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
