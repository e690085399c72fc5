// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope: a SOAP envelope (version constant, writing the
// request, reading the reply), written for this project from its callers.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP envelope the transport writes out as the request and fills from the reply.
 */
public abstract class SoapEnvelope {

	/** SOAP 1.1. */
	public static final int VER11 = 110;

	protected final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** Writes the request document. */
	public abstract void write(OutputStream os) throws IOException;

	/** Reads the reply document. A reply that is not well-formed XML or no SOAP envelope throws XmlPullParserException. */
	public abstract void parse(InputStream is) throws IOException, XmlPullParserException;
}
