/*
 * Stand-in for ksoap2-android's SoapFault, which no registry here serves: written from this app's
 * calls, with only what they use.
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault that the server answered with. */
public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
