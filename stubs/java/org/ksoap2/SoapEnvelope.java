/*
 * Stand-in for the ksoap2 library's SoapEnvelope, which no registry here serves: a SOAP 1.1
 * envelope that writes its request object as XML and reads a reply's Body into bodyIn.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }

    /** The request as a SOAP 1.1 envelope: the method element in its namespace, then its properties in order. */
    public String write() {
        // Returns the whole envelope as a String; the library's write takes an XmlSerializer and
        // writes into it instead.
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(request.getProperty(i))))
               .append("</").append(name).append('>');
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    /** Reads a reply: a soap:Fault becomes a SoapFault, anything else a SoapObject tree. */
    public void parse(InputStream in) throws Exception {
        // Reads a whole InputStream, where the library's parse takes an XmlPullParser that is
        // already set on the reply.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in)
                .getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
        Element content = firstElement(body);
        if (content == null) throw new SoapFault("Empty SOAP Body");
        if ("Fault".equals(content.getLocalName())) {
            String faultstring = null;
            for (Element e = firstElement(content); e != null; e = nextElement(e))
                if ("faultstring".equals(e.getLocalName())) faultstring = e.getTextContent();
            bodyIn = new SoapFault(faultstring);
        } else {
            bodyIn = read(content);
        }
    }

    private static Object read(Element element) {
        Element child = firstElement(element);
        // A leaf element becomes a plain String, where the library gives a SoapPrimitive whose
        // toString is that text.
        if (child == null) return element.getTextContent();
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (; child != null; child = nextElement(child)) object.addProperty(child.getLocalName(), read(child));
        return object;
    }

    private static Element firstElement(Node parent) {
        Node n = parent == null ? null : parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
