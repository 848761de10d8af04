/*
 * Keeps one process-wide current signed-in context, which the IPEUser lookup replaces whenever it
 * is given a different organization or user object. updatePatients stores the patient list on that
 * context; the session-user and patient lookups only read it. Those lookups return null unless the
 * current context already belongs to the organization. So a caller must set the context through
 * the IPEUser lookup or updatePatients before using the other overloads.
 */
package com.brivitra.patientengagement.core.session;


import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;

import epic.mychart.android.library.general.FeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds the signed-in context: the organization, its signed-in user and that user's patients.
 * Asking for the user context of an organization and user makes it the current context; the same
 * pair of objects gets the same context back, with the patients recorded for it.
 */
public final class ContextProvider {

    private static final ContextProvider INSTANCE = new ContextProvider();

    /**
     * Volatile because the unsynchronized lookups read it while the synchronized methods replace
     * it. Each method reads it once into a local, so its checks and its result see the same
     * context.
     */
    private volatile SignedInUserContext currentContext;

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return INSTANCE;
    }

    /** The same provider as {@link #getInstance()}. */
    public static ContextProvider get() {
        return INSTANCE;
    }

    /** The theme of the organization the user is in, or the app's own until one is set. */
    public static IPETheme getTheme() {
        return PEThemeProvider.get();
    }

    /** The organization and user signed in now, or null before any user context was asked for. */
    public OrganizationContext getCurrentContext() {
        return currentContext;
    }

    /**
     * The context of the user signed in to the organization, which becomes the current context.
     * Null when either is missing.
     */
    public synchronized UserContext getUserContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        SignedInUserContext current = currentContext;
        // Matching is by object identity, not equals. An equal but distinct organization or user
        // object creates a fresh context with an empty patient list, and the old patients are
        // dropped.
        if (current != null && current.isFor(organization, user)) {
            return current;
        }
        current = new SignedInUserContext(organization, user);
        currentContext = current;
        return current;
    }

    /**
     * The context of the signed-in user in the organization, when the current context is for
     * that organization and the user is signed in; null otherwise.
     */
    public UserContext getUserContext(IPEOrganization organization, MyChartUser user) {
        SignedInUserContext current = currentContext;
        if (organization == null || user == null || !user.isLoggedIn() || current == null
                || current.getOrganization() != organization) {
            return null;
        }
        return current;
    }

    /** The context of the session's signed-in user in the organization (see above). */
    public UserContext getUserContext(IPEOrganization organization, FeatureFlags session) {
        // A null session passes a null user, which yields null.
        return getUserContext(organization, session == null ? null : session.getPerson());
    }

    /** The context of the patient of the session's signed-in user (see below). */
    public PatientContext getPatientContext(IPEOrganization organization, FeatureFlags session, MyChartPatient patient) {
        return getPatientContext(organization, session == null ? null : session.getPerson(), patient);
    }

    /**
     * The context of the patient, among the patients recorded for the current context, whose
     * identifier is the patient's account id. Null unless the organization is the current one and
     * the user and patient are given and recorded.
     */
    public PatientContext getPatientContext(IPEOrganization organization, MyChartUser user, MyChartPatient patient) {
        SignedInUserContext current = currentContext;
        if (current == null || organization == null || user == null || patient == null || patient.accountId == null
                || !Objects.equals(current.organization.getIdentifier(), organization.getIdentifier())) {
            return null;
        }
        for (IPEPatient recorded : current.patients) {
            // The patient's account id is compared with each recorded identifier, and the context
            // wraps the recorded patient rather than the given one.
            if (patient.accountId.equals(recorded.getIdentifier())) {
                return new PatientContext.Of(recorded);
            }
        }
        return null;
    }

    /** Records the patients the user may open; the user's context becomes the current one. */
    public synchronized void updatePatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients) {
        // The synchronized lookup returns only a SignedInUserContext or null, so the cast holds.
        // It is null only for a missing organization or user, in which case nothing is recorded.
        SignedInUserContext context = (SignedInUserContext) getUserContext(organization, user);
        if (context != null) {
            // The list is copied, so later changes to the caller's list do not show here; a null
            // list is recorded as empty.
            context.patients = patients == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(patients));
        }
    }

    private static final class SignedInUserContext implements UserContext {
        private final IPEOrganization organization;
        private final IPEUser user;
        /**
         * Volatile and replaced whole by updatePatients, so readers always get a complete,
         * unmodifiable list.
         */
        private volatile List<IPEPatient> patients = Collections.emptyList();

        SignedInUserContext(IPEOrganization organization, IPEUser user) {
            this.organization = organization;
            this.user = user;
        }

        boolean isFor(IPEOrganization otherOrganization, IPEUser otherUser) {
            return organization == otherOrganization && user == otherUser;
        }

        @Override
        public IPEOrganization getOrganization() {
            return organization;
        }

        @Override
        public List<IPEUser> getUsers() {
            return Collections.singletonList(user);
        }

        @Override
        public IPEUser getUser() {
            return user;
        }

        @Override
        public List<IPEPatient> getPatients() {
            return patients;
        }
    }
}
