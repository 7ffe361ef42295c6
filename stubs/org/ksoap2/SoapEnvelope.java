/* Stand-in for the ksoap2 SOAP client (not served): a small working SOAP 1.1/1.2 call over HttpURLConnection, only the members the app calls. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    /** The request body element (a SoapObject). */
    public Object bodyOut;
    /** The response body's first element, or a SoapFault. */
    public Object bodyIn;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String envelopeNamespace() {
        return version == VER12 ? ENV2003 : ENV;
    }
}
