/*
 * Names the two ways a session's access token can be issued.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How the session's access token is issued.
 */
public enum TokenType {
    OAuth2,
    MyChartLegacyTicket
}
