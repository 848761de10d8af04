/*
 * Turns a call's response body text into its typed result, and names the accepted media type.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * Reads a call's response body into its result.
 */
public interface IResponseProcessor<T> {

    /** The media type the call accepts. */
    String getContentType();

    T process(String body);
}
