/*
 * Stand-in for ksoap2-android's SoapEnvelope, which no registry here serves: written from this
 * app's calls, with only what they use.
 */
package org.ksoap2;

/** A SOAP envelope: the body to send, and the body that came back (a SoapObject or a SoapFault). */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }
}
