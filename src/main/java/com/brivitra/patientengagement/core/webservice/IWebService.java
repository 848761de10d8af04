package com.brivitra.patientengagement.core.webservice;

/**
 * A prepared web service call: set the listeners, then run it.
 */
public interface IWebService<T> {

    /** The listener gets the parsed response on the main thread. */
    IWebService<T> onSuccess(OnWebServiceCompleteListener<T> listener);

    /** The listener gets the failure on the main thread. */
    IWebService<T> onFailure(OnWebServiceErrorListener listener);

    /** Sends the request on a background thread. */
    void run();
}
