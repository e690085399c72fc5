// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: a SOAP 1.1 call over
// java.net.HttpURLConnection, written for this project from its callers.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * POSTs the envelope to the URL with the given SOAPAction and reads the reply into the envelope.
 * Replies with status 200 or 202 are parsed, and so is any other status whose body is XML (a SOAP
 * Fault); any other status is an IOException. The timeout applies to connecting and to reading.
 */
public class HttpTransportSE {

	private final String url;
	private final int timeout;
	private HttpURLConnection connection;

	/** Kept for the callers that switch it on; this transport keeps no request or reply dumps. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		envelope.write(request);
		byte[] requestData = request.toByteArray();

		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setFixedLengthStreamingMode(requestData.length);
		OutputStream os = connection.getOutputStream();
		try {
			os.write(requestData);
		} finally {
			os.close();
		}

		int status = connection.getResponseCode();
		InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		String contentType = connection.getContentType();
		if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_ACCEPTED
				&& (contentType == null || !contentType.toLowerCase().contains("xml") || is == null)) {
			if (is != null)
				is.close();
			throw new IOException("HTTP request failed, HTTP status: " + status);
		}
		if (is == null)
			throw new IOException("HTTP status " + status + " without a body");
		byte[] replyData;
		try {
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
				is = new GZIPInputStream(is);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				reply.write(buffer, 0, n);
			replyData = reply.toByteArray();
		} finally {
			is.close();
		}
		envelope.parse(new ByteArrayInputStream(replyData));
	}

	/** The connection of the last call, or a new unconnected one to the URL when there was none. */
	public HttpURLConnection getServiceConnection() throws IOException {
		if (connection == null)
			connection = (HttpURLConnection) new URL(url).openConnection();
		return connection;
	}
}
