/* Stand-in for the ksoap2 SOAP client (not served): a small working SOAP 1.1/1.2 call over HttpURLConnection, only the members the app calls. */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Writes a SoapObject request and reads the response body into SoapObjects and SoapPrimitives. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services want the method's namespace as the default namespace of its parameters. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public String writeRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(envelopeNamespace()).append("\"><v:Header/><v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject o = (SoapObject) bodyOut;
            if (dotNet) {
                sb.append('<').append(o.getName()).append(" xmlns=\"").append(escape(o.getNamespace())).append("\">");
                writeProperties(sb, o);
                sb.append("</").append(o.getName()).append('>');
            } else {
                sb.append("<n0:").append(o.getName()).append(" xmlns:n0=\"").append(escape(o.getNamespace())).append("\">");
                writeProperties(sb, o);
                sb.append("</n0:").append(o.getName()).append('>');
            }
        }
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    private void writeProperties(StringBuilder sb, SoapObject o) {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String n = o.getPropertyName(i);
            Object v = o.getProperty(i);
            sb.append('<').append(n).append('>');
            if (v instanceof SoapObject) {
                writeProperties(sb, (SoapObject) v);
            } else if (v != null) {
                sb.append(escape(String.valueOf(v)));
            }
            sb.append("</").append(n).append('>');
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a response envelope (parser with namespaces on, before the first tag). */
    public void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        int event = parser.getEventType();
        boolean inBody = false;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("Body".equals(parser.getName())) {
                    inBody = true;
                } else if (inBody) {
                    if ("Fault".equals(parser.getName())) {
                        SoapObject fault = readObject(parser);
                        String code = fault.getPropertyCount() > 0 ? String.valueOf(find(fault, "faultcode")) : "";
                        String text = String.valueOf(find(fault, "faultstring"));
                        // Unlike ksoap2, this stub throws the fault while parsing, so
                        // HttpTransportSE.call throws it. In ksoap2, parsing stores the SoapFault
                        // in bodyIn, and getResponse throws it later. This stub also matches a
                        // Fault element in any namespace.
                        throw new SoapFault(code, text);
                    }
                    bodyIn = readObject(parser);
                    return;
                }
            }
            event = parser.next();
        }
    }

    private static Object find(SoapObject o, String name) {
        for (int i = 0; i < o.getPropertyCount(); i++) {
            if (name.equals(o.getPropertyName(i)) || o.getPropertyName(i).endsWith(":" + name)) {
                return o.getProperty(i);
            }
        }
        return "";
    }

    /** Reads the element the parser is on (START_TAG) up to its END_TAG. */
    private SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject result = new SoapObject(parser.getNamespace(), parser.getName());
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return result;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                return result;
            }
            if (event == XmlPullParser.START_TAG) {
                String ns = parser.getNamespace();
                String name = parser.getName();
                Object value = readValue(parser, ns, name);
                result.addProperty(name, value);
            }
        }
    }

    private Object readValue(XmlPullParser parser, String ns, String name) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        StringBuilder text = new StringBuilder();
        SoapObject nested = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                if (nested == null) {
                    nested = new SoapObject(ns, name);
                }
                nested.addProperty(parser.getName(), readValue(parser, parser.getNamespace(), parser.getName()));
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth) || event == XmlPullParser.END_DOCUMENT) {
                // This stub ignores attributes, so an element marked xsi:nil="true" becomes an
                // empty SoapPrimitive. ksoap2 reads such an element as null.
                return nested != null ? nested : new SoapPrimitive(ns, name, text.toString());
            }
        }
    }
}
