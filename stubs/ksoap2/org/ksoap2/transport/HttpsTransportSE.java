/*
 * Stand-in for ksoap2-android's HttpsTransportSE, which no registry here serves: written from this
 * app's calls, with only what they use.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a SOAP 1.1 envelope to https://host:port/file and reads the answer with the platform's
 * XML parser: the body's first element goes to bodyIn as a SoapObject (nested elements as
 * SoapObjects, leaves as their text), or a Fault as a SoapFault.
 */
public class HttpsTransportSE {
    private final HttpsServiceConnectionSE connection;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        try {
            connection = new HttpsServiceConnectionSE(host, port, file, timeout);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public HttpsServiceConnectionSE getServiceConnection() {
        return connection;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        byte[] answer = connection.post(soapAction, write(envelope).getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
        Element body = child(document.getDocumentElement(), "Body");
        Element content = body == null ? null : child(body, null);
        if (content == null)
            throw new IOException("no SOAP body in the answer");
        if ("Fault".equals(content.getLocalName())) {
            Element faultstring = child(content, "faultstring");
            // Only the faultstring is read here, so the SoapFault later thrown by getResponse
            // carries no faultcode or detail, unlike ksoap2, whose parser fills those fields as
            // well.
            envelope.bodyIn = new SoapFault(faultstring == null ? "" : faultstring.getTextContent());
        } else {
            envelope.bodyIn = read(content);
        }
    }

    private static String write(SoapEnvelope envelope) {
        SoapObject request = (SoapObject) envelope.bodyOut;
        boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
        // The envelope namespace is always SoapEnvelope.ENV, whatever version the envelope was
        // built with, unlike ksoap2, which writes the namespace of the envelope's own version.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Header/><v:Body>")
                .append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo property = request.getPropertyInfo(i);
            String name = dotNet ? "n0:" + property.getName() : property.getName();
            xml.append('<').append(name).append('>').append(escape(String.valueOf(property.getValue())))
                    .append("</").append(name).append('>');
        }
        return xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>").toString();
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                // A leaf element becomes its text as a plain String in this stub, where ksoap2
                // gives a SoapPrimitive.
                object.addProperty(child.getLocalName(), child(child, null) == null ? child.getTextContent() : read(child));
            }
        }
        return object;
    }

    /** The first child element with that local name, or the first of all for null. */
    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
                return (Element) node;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
