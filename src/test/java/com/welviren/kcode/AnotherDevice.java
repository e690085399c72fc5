package com.welviren.kcode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Another device of a user, calling the service's SOAP methods as the app's SoapServices does (the
 * user's kcode, SHA1 of the password, this device's gid), so that a test can make a change that the
 * app under test then hears of.
 */
public class AnotherDevice {

	private final String base;
	public final String kcode, gid;
	public String password;

	public AnotherDevice(String base, String kcode, String password, String gid) {
		this.base = base;
		this.kcode = kcode;
		this.password = password;
		this.gid = gid;
	}

	/** Logs this device in (login "0"), as the app does first. */
	public String login() throws Exception {
		return raw("login", "kcode", kcode, "password", password, "gid", gid, "logintype", "0", "devicetype", "tablet");
	}

	/** An authenticated call: kcode, password (SHA1) and gid, then the given names and values. */
	public String call(String method, String... namesAndValues) throws Exception {
		String[] all = new String[namesAndValues.length + 6];
		System.arraycopy(new String[] { "kcode", kcode, "password", sha1(password), "gid", gid }, 0, all, 0, 6);
		System.arraycopy(namesAndValues, 0, all, 6, namesAndValues.length);
		return raw(method, all);
	}

	/** The reply text of method with exactly these parameters. */
	public String raw(String method, String... namesAndValues) throws Exception {
		StringBuilder body = new StringBuilder("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><n0:")
				.append(method).append(" xmlns:n0=\"").append(base).append("\">");
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1]))
					.append("</").append(namesAndValues[i]).append('>');
		body.append("</n0:").append(method).append("></v:Body></v:Envelope>");
		HttpURLConnection c = (HttpURLConnection) new URL(base + "ServiceApi.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		c.setRequestProperty("SOAPAction", base + method);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(reply);
		}
		String text = reply.toString("UTF-8");
		int start = text.indexOf("<return>"), end = text.indexOf("</return>");
		return start < 0 ? null : unescape(text.substring(start + 8, end));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	static String sha1(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
