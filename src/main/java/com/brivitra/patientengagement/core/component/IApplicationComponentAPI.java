package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Component API of the host application: what the other components ask of the app as a whole.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

    /** The app's default theme. */
    IPETheme getTheme();

    /** Whether the background web session may be configured (ping interval, direct URLs, session clearing). */
    boolean isSessionManagerReady();

    /** Whether background web sessions run; also shows the session's debug description. */
    boolean isEnabledDebuggingSession();

    /** Whether a headless-auth session keeps only the main keep-alive ping, without the classic one. */
    boolean isWebViewKeepAliveOnHeadlessEnabled();
}
