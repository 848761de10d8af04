package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service call failed.
 */
public enum WebServiceExceptionType {
    /** The server could not be reached, or the connection broke off. */
    NoNetworkConnectionError,
    /** The server answered 429 Too Many Requests. */
    TooManyRequestsError,
    /** The server answered with another status outside 2xx. */
    HttpError,
    /** The URL, the request body or the response body could not be processed. */
    ProcessingError
}
