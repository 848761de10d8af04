package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Which of an entity's web service addresses is meant.
 */
public enum UrlType {
    /** The organization's Interconnect server, which hosts the MyChart web services. */
    Interconnect
}
