/* Stand-in for the ksoap2 SOAP client (not served): a small working SOAP 1.1/1.2 call over HttpURLConnection, only the members the app calls. */
package org.ksoap2;

import java.io.IOException;

/** A SOAP fault answered by the server. */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
