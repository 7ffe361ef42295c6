/* Stand-in for the ksoap2 SOAP client (not served): a small working SOAP 1.1/1.2 call over HttpURLConnection, only the members the app calls. */
package org.ksoap2.serialization;

/** A simple (text) value of a SOAP response. */
public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
