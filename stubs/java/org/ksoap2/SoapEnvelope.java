/*
 * Replacement for the ksoap2 library, which no registry serves: just the members that the app calls,
 * doing a real SOAP 1.1 call (see transport.HttpTransportSE).
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapEnvelope(int version) {
    }
}
