/*
 * Selects the request processor that WebProcessorProvider builds; JSON is the only format.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service call writes its parameters into the request body.
 */
public enum RequestFormat {
    JSON
}
