/*
 * Lets callers ask about a security point without first checking for a person: the static helper
 * turns a null person into false and otherwise defers to the person's own check.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * A person of the login models whose server security points decide what they may do.
 */
public interface MyChartPerson {

    /** Whether this person is granted the security point with this name. */
    boolean hasSecurityPoint(String securityPoint);

    /** Whether the person is granted the security point; false for a null person. */
    static boolean hasSecurityPoint(String securityPoint, MyChartPerson person) {
        // Short-circuits, so the instance method is never called on null.
        return person != null && person.hasSecurityPoint(securityPoint);
    }
}
