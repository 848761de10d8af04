/*
 * WebService posts the WebServiceFailedException here; its type says why the call failed.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the failure of a web service call, on the main thread.
 */
public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException exception);
}
