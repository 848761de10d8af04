package com.brivitra.patientengagement.core.session;

/**
 * The signed-in user, and the state of their sign-in.
 */
public interface IPEUser extends IPEPerson {

    /** Whether the user's session has timed out for inactivity. */
    boolean isTimeout();

    /** Keeps the cookie that pins this user's requests to one server; null forgets it. */
    void setSessionAffinityCookie(String cookie);

    /** Records whether the user signed in through MyChart Central. */
    void setIsLoginWithCentral(boolean isLoginWithCentral);
}
