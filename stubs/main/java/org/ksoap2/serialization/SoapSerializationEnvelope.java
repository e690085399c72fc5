// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: a SOAP 1.1 envelope
// that writes one SoapObject call and reads the reply, written for this project from its callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Request: {@code <v:Envelope><v:Header /><v:Body><n0:method xmlns:n0="namespace">} with one unqualified
 * element per parameter, typed with xsi:type (a null value as i:null="true").
 * Reply: the first element in the Body. A Fault there is thrown by getResponse() as a SoapFault;
 * otherwise getResponse() gives that element's single child: a SoapPrimitive holding its text, null for
 * no child or a nil one, a SoapObject for a child with elements, and a Vector for several children.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private Object bodyOut;
	private Object bodyIn;
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** With false the method element is written without its id and c:root attributes. */
	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		return bodyIn;
	}

	@Override
	public void write(OutputStream os) throws IOException {
		SoapObject call = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
		xml.append("<v:Header /><v:Body>");
		xml.append("<n0:").append(call.name);
		if (addAdornments)
			xml.append(" id=\"o0\" c:root=\"1\"");
		xml.append(" xmlns:n0=\"").append(escape(call.namespace)).append("\">");
		for (PropertyInfo property : call.properties) {
			String name = property.name.trim();
			Object value = property.getValue();
			if (value == null) {
				xml.append('<').append(name).append(" i:null=\"true\" />");
				continue;
			}
			xml.append('<').append(name).append(" i:type=\"d:").append(xsdType(value)).append("\">");
			xml.append(escape(value.toString()));
			xml.append("</").append(name).append('>');
		}
		xml.append("</n0:").append(call.name).append('>');
		xml.append("</v:Body></v:Envelope>\r\n");
		os.write(xml.toString().getBytes("UTF-8"));
	}

	@Override
	public void parse(InputStream is) throws IOException, XmlPullParserException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setCoalescing(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Fatal errors are thrown rather than printed.
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(is);
		} catch (SAXException e) {
			throw new XmlPullParserException(e.getMessage(), null, e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		Element envelope = document.getDocumentElement();
		Element body = null;
		if ("Envelope".equals(localName(envelope))) {
			for (Element child : children(envelope)) {
				if ("Body".equals(localName(child)))
					body = child;
			}
		}
		if (body == null)
			throw new XmlPullParserException("No SOAP Envelope/Body in the reply");
		List<Element> content = children(body);
		if (content.isEmpty()) {
			bodyIn = null;
			return;
		}
		Element first = content.get(0);
		if ("Fault".equals(localName(first))) {
			String faultcode = null;
			String faultstring = null;
			for (Element child : children(first)) {
				if ("faultcode".equals(localName(child)))
					faultcode = child.getTextContent();
				else if ("faultstring".equals(localName(child)))
					faultstring = child.getTextContent();
			}
			bodyIn = new SoapFault(faultcode, faultstring);
			return;
		}
		// Elements are taken as they stand: href references to multiRef elements are not followed
		// here, unlike ksoap2, which resolves them.
		List<Element> results = children(first);
		if (results.isEmpty())
			bodyIn = null;
		else if (results.size() == 1)
			bodyIn = value(results.get(0));
		else {
			Vector<Object> values = new Vector<Object>();
			for (Element result : results)
				values.add(value(result));
			bodyIn = values;
		}
	}

	private static Object value(Element element) {
		String nil = element.getAttributeNS(XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil) || "true".equals(element.getAttributeNS(XSI, "null")))
			return null;
		if (!children(element).isEmpty())
			return new SoapObject(element.getNamespaceURI(), localName(element));
		return new SoapPrimitive(element.getTextContent());
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) node);
		}
		return elements;
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Boolean)
			return "boolean";
		// Any other value type is written here as xsd:string of its toString(), whereas ksoap2
		// throws for a type it has no mapping for.
		return "string";
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\r':
				out.append("&#13;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
