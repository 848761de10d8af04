/*
 * Describes one request to the background web session as an immutable value: an event type plus
 * the user, patient and encounter it applies to. Events are built only through the static
 * factories, each of which fixes the type, and getEventType tells the kinds apart. Contexts are
 * passed through as given, with no checks.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * One request to the background web session, for a user, patient and encounter.
 */
public final class WebSessionEvent {

    public enum SessionEventType {
        /** Log in anew for the context. */
        INIT_SESSION,
        /** Move the session to the context, unless it is there already. */
        SWITCH_CONTEXT,
        /** Log the session out. */
        CLEANUP_SESSION,
        /** Log the session out because the user logs out of the app. */
        LOGOUT_CLEANUP_SESSION,
        /** Ping the session so it does not expire. */
        KEEP_ALIVE,
        /** Fetch the logout URL of the session. */
        SET_UP_LOGOUT,
        /** Forget the session without logging out. */
        CLEAR_SESSION_CONTEXT,
        /** Adopt the context as the session's, without loading a page. */
        SYNCHRONIZE_SESSION_CONTEXT,
        /** Adopt the encounter as the session's if the user and patient match, else forget the session. */
        SYNCHRONIZE_ENCOUNTER_CONTEXT
    }

    /**
     * The fields are final and set only by the private constructor, so an event never changes
     * after it is built.
     */
    private final SessionEventType eventType;
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;

    private WebSessionEvent(SessionEventType eventType, UserContext userContext, PatientContext patientContext,
                            EncounterContext encounterContext) {
        this.eventType = eventType;
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
    }

    public SessionEventType getEventType() {
        return eventType;
    }

    /** The user of the event; null only for {@link #clearSessionContextEvent()}. */
    public UserContext getUserContext() {
        return userContext;
    }

    /**
     * Holds whatever the factory was given, so it may be null for any event; it is always null for
     * clearSessionContextEvent.
     */
    public PatientContext getPatientContext() {
        return patientContext;
    }

    public EncounterContext getEncounterContext() {
        return encounterContext;
    }

    /**
     * Builds a SWITCH_CONTEXT event: the session moves to these contexts unless it is already
     * there.
     */
    public static WebSessionEvent sessionEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext, encounterContext);
    }

    /**
     * Builds a CLEANUP_SESSION event, which logs the session out, for the given contexts.
     */
    public static WebSessionEvent cleanupEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext, encounterContext);
    }

    /**
     * Builds the same CLEANUP_SESSION type as cleanupEvent; the event does not record which
     * factory made it.
     */
    public static WebSessionEvent endSessionEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext, encounterContext);
    }

    /**
     * Builds a LOGOUT_CLEANUP_SESSION event, for when the user logs out of the app.
     */
    public static WebSessionEvent logoutCleanupEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.LOGOUT_CLEANUP_SESSION, userContext, patientContext, encounterContext);
    }

    /**
     * Builds a KEEP_ALIVE event, which pings the session for these contexts.
     */
    public static WebSessionEvent keepAliveEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext, encounterContext);
    }

    /**
     * Builds a SYNCHRONIZE_SESSION_CONTEXT event: the contexts are adopted without loading a page.
     */
    public static WebSessionEvent syncEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_SESSION_CONTEXT, userContext, patientContext, encounterContext);
    }

    /**
     * Builds a SYNCHRONIZE_ENCOUNTER_CONTEXT event; the user and patient are what the encounter is
     * matched against.
     */
    public static WebSessionEvent syncEncounterEvent(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext) {
        return new WebSessionEvent(SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT, userContext, patientContext, encounterContext);
    }

    public static WebSessionEvent clearSessionContextEvent() {
        // The only event with no contexts: all three getters return null for it.
        return new WebSessionEvent(SessionEventType.CLEAR_SESSION_CONTEXT, null, null, null);
    }
}
