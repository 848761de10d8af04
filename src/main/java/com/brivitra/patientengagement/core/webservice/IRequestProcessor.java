/*
 * Turns a call's named parameters into request body bytes, together with the Content-Type
 * describing them.
 */
package com.brivitra.patientengagement.core.webservice;

import java.util.Map;

/**
 * Writes a call's parameters as its request body.
 */
public interface IRequestProcessor {

    /** The Content-Type of the body. */
    String getContentType();

    byte[] process(Map<String, Object> parameters);
}
