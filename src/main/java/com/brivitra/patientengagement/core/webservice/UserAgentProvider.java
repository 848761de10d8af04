/*
 * Computes the User-Agent once and hands it out through a singleton. WebService.jsonPost sets it
 * on every call it builds.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

/**
 * The User-Agent that the app's web service calls send: the platform's HTTP agent.
 */
public final class UserAgentProvider {

    /**
     * Built during class initialization, so the agent is computed once per process and never
     * changes afterwards.
     */
    private static final UserAgentProvider INSTANCE = new UserAgentProvider();

    private final String userAgent;

    private UserAgentProvider() {
        String platformAgent = System.getProperty("http.agent");
        // An empty property is treated like a missing one.
        if (platformAgent == null || platformAgent.isEmpty()) {
            // The same form the platform uses, from the build's own fields.
            platformAgent = "Dalvik/" + System.getProperty("java.vm.version") + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
        }
        userAgent = platformAgent;
    }

    public static UserAgentProvider getInstance() {
        return INSTANCE;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
