/*
 * WebService.send throws this checked exception and run hands it to the error listener. The type,
 * fixed at construction, tells network, 429, other HTTP and processing failures apart.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * A failed web service call and the kind of its failure.
 */
public class WebServiceFailedException extends Exception {

    private final WebServiceExceptionType exceptionType;

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String message, Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public WebServiceExceptionType getExceptionType() {
        return exceptionType;
    }
}
