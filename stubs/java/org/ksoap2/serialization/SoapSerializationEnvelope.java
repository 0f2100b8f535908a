/*
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope, which no registry here serves:
 * the envelope that carries one SoapObject request.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Nothing reads this here; in ksoap2 it changes how the request is written for .NET services.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
