/*
 * Stand-in for the ksoap2 library's SoapFault, which no registry here serves: a soap:Fault reply,
 * with the server's faultstring.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * Only the faultstring is kept; ksoap2's SoapFault also carries faultcode, faultactor and detail.
 */
public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
