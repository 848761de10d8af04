/*
 * Called with a call's parsed result; WebService posts it on the main thread.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Receives the parsed response of a web service call, or null when the call failed.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T response);
}
