/*
 * Selects the response processor that WebProcessorProvider builds; JSON is the only format.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service call reads its response body.
 */
public enum ResponseFormat {
    JSON
}
