/*
 * Holds the sign-in state in static fields: the signed-in user, the index of the selected patient
 * access, and the patient accesses wrapped as persons. Static methods read that state. The one
 * FeatureFlags instance, handed out only while someone is signed in, answers from the same fields,
 * so it always reflects the current user. setCurrentUser resets the selection and the person list,
 * which setPatientPersons then fills again; selectPatientIndex changes the selection and may
 * broadcast ACTION_PATIENT_SELECTED so screens can reload.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The signed-in user whose feature sets decide which features are available.
 */
public final class FeatureFlags {

    /** Local broadcast sent when another patient (or the user) is selected. */
    public static final String ACTION_PATIENT_SELECTED = "epic.mychart.android.library.general.FeatureFlags#ACTION_PATIENT_SELECTED";

    /**
     * Shared by every method, static and instance alike; the instance itself keeps no state.
     */
    private static MyChartUser currentUser;
    /**
     * The single instance that getCurrent and getSession hand out.
     */
    private static final FeatureFlags CURRENT = new FeatureFlags();
    /** The selected index in the user's patient accesses; -1 selects the user. */
    private static volatile int currentPatientIndex = -1;
    /**
     * Replaced as a whole and never changed in place, so a reader that took the list iterates it
     * undisturbed.
     */
    private static volatile List<PatientIndexPerson> patientPersons = Collections.emptyList();

    private FeatureFlags() {
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static MyChartUser getCurrentUser() {
        return currentUser;
    }

    /** Fully authenticated while a user is signed in, else not authenticated. */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        // Only these two statuses come from here: a signed-in user counts as fully authenticated.
        return currentUser == null ? WPAPIAuthenticationStatus.NOT_AUTHENTICATED : WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    /** The person whose security points apply now: the signed-in user, or null when nobody is. */
    public static MyChartPerson getCurrentPerson() {
        return currentUser;
    }

    /** Whether the signed-in user's organization offers this 2019 service; false when nobody is signed in. */
    public static boolean isServiceAvailable(EpicServicesAvailable2019 service) {
        // Short-circuits, so no feature list is read while nobody is signed in.
        return currentUser != null && currentUser.getAvailable2019Features().contains(service);
    }

    /** The flags of the signed-in session, or null when nobody is signed in. */
    public static FeatureFlags getCurrent() {
        // The null return lets callers test sign-in; the returned instance is always the same one.
        return currentUser == null ? null : CURRENT;
    }

    /** The person these flags belong to: the signed-in user. */
    public MyChartUser getPerson() {
        return currentUser;
    }

    /** The signed-in user becomes the logged-in one; the user signed in before no longer is. */
    public static void setCurrentUser(MyChartUser user) {
        // Setting the same user again leaves its logged-in flag untouched; a different or null
        // user logs the previous one out first.
        if (currentUser != null && currentUser != user) {
            currentUser.setLoggedIn(false);
        }
        currentUser = user;
        // The old selection and person list describe the previous user's accesses, so both are
        // reset; callers must call setPatientPersons again for the new user.
        currentPatientIndex = -1;
        patientPersons = Collections.emptyList();
        if (user != null) {
            user.setLoggedIn(true);
        }
    }

    /** The patient whose data is shown: the selected one, else the first the signed-in user may access, or null. */
    public static MyChartPatient getCurrentPatient() {
        MyChartUser user = currentUser;
        // No user, or a user with no patient accesses, gives null.
        if (user == null || user.getPatientData().isEmpty()) {
            return null;
        }
        int index = currentPatientIndex;
        // An index of -1 or one past the end falls back to the first access: with three accesses,
        // index 1 gives the second, while -1 or 5 gives the first.
        return user.getPatientData().get(index >= 0 && index < user.getPatientData().size() ? index : 0);
    }

    /** The signed-in session, or null when nobody is signed in. */
    public static FeatureFlags getSession() {
        return getCurrent();
    }

    public String getAccountId() {
        // currentUser is copied to a local so the null check and the read see the same user even
        // if another thread signs in or out.
        MyChartUser user = currentUser;
        return user == null ? null : user.accountId;
    }

    /** Whether the signed-in user is a patient themself, not only a proxy. */
    public boolean isPatient() {
        MyChartUser user = currentUser;
        return user != null && user.isPatient();
    }

    /** The patient accesses of the signed-in user; empty when nobody is signed in. */
    public List<MyChartPatient> getPatientData() {
        MyChartUser user = currentUser;
        return user == null ? Collections.emptyList() : user.getPatientData();
    }

    /** The session ticket, or null when nobody is signed in. */
    public Ticket getTicket() {
        MyChartUser user = currentUser;
        // A new Ticket each call, built from the user's selected encryption method.
        return user == null ? null : new Ticket(user.getSelectedEncryptionMethod());
    }

    private boolean isOAuth2Session() {
        Ticket ticket = getTicket();
        // Only OAUTH2_WITH_AES128 counts; any other method, or nobody signed in, is not an OAuth2
        // session.
        return ticket != null && ticket.getEncryptionMethod() == TicketEncryptionMethod.OAUTH2_WITH_AES128;
    }

    /** An OAuth2 session of a proxy who is no patient: it opens only the proxy subjects' records. */
    public boolean isRestrictedToProxySubjectAccess() {
        // Together with isLaunchedForTheUserContext this splits OAuth2 sessions by isPatient;
        // outside OAuth2 both are false.
        return isOAuth2Session() && !isPatient();
    }

    /** An OAuth2 session of a patient user: it was launched for the user's own record. */
    public boolean isLaunchedForTheUserContext() {
        return isOAuth2Session() && isPatient();
    }

    /** Selects the patient at this index of the patient accesses (-1: the user) and tells the app. */
    public void selectPatient(Context context, int patientIndex) {
        // This always broadcasts, provided context is not null.
        selectPatientIndex(context, patientIndex, true);
    }

    /** Selects the patient at this index (-1: the user); with notify and a context the selection is broadcast. */
    public void selectPatientIndex(Context context, int patientIndex, boolean notify) {
        // The index is stored without a range check; getCurrentPatient falls back to the first
        // access for an index out of range. The index is set before the broadcast so receivers
        // read the new selection.
        currentPatientIndex = patientIndex;
        if (notify && context != null) {
            BroadcastManager.sendLocalBroadcast(context, ACTION_PATIENT_SELECTED);
        }
    }

    /** The selected index in the patient accesses; -1 while the user is selected. */
    public static int getCurrentPatientIndex() {
        return currentPatientIndex;
    }

    /** The patient accesses as persons, as last synced from the loaded patients. */
    public static List<PatientIndexPerson> getPatientPersons() {
        return patientPersons;
    }

    public static void setPatientPersons(List<PatientIndexPerson> persons) {
        // Null becomes the empty list; anything else is handed out read-only.
        patientPersons = persons == null ? Collections.emptyList() : Collections.unmodifiableList(persons);
    }

    /** The patient access with this account id, or null when there is none. */
    public static IPEPerson findPerson(String accountId) {
        if (accountId == null) {
            return null;
        }
        // Exact, case-sensitive match on identifier; the first match wins.
        for (PatientIndexPerson person : patientPersons) {
            if (accountId.equals(person.getIdentifier())) {
                return person;
            }
        }
        return null;
    }

    /** How far the feature access of the patient with this account id has loaded; null for an unknown patient. */
    public static IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus(String patientAccountId) {
        IPEPerson person = findPerson(patientAccountId);
        // The instanceof test also yields null when no person matches.
        return person instanceof PatientIndexPerson ? ((PatientIndexPerson) person).getFeatureLoadStatus() : null;
    }

    /** The context of the signed-in user at the current server, or null. */
    public static UserContext getUserContext() {
        return ContextProvider.get().getUserContext(WebServer.current, currentUser);
    }

    /** The context of the current patient at the current server, or null. */
    public static PatientContext getPatientContext() {
        return ContextProvider.get().getPatientContext(WebServer.current, currentUser, getCurrentPatient());
    }

    /** The session whose alerts are shown: the signed-in user's context, or null. */
    public static UserContext getAlertContext() {
        // Alerts follow the signed-in user, not the selected patient.
        return getUserContext();
    }

    /**
     * Whether the medications list is the MyChart web page: when the current patient holds the
     * MEDICATIONS security point; the given default while nobody is signed in.
     */
    public static boolean shouldUseWebMedications(boolean defaultValue) {
        if (currentUser == null) {
            return defaultValue;
        }
        MyChartPatient patient = getCurrentPatient();
        // The current patient is null only when the user has no patient accesses, and then the
        // user's own security points decide.
        return patient != null ? patient.hasSecurityPoint("MEDICATIONS") : currentUser.hasSecurityPoint("MEDICATIONS");
    }

    /** The signed-in session's ticket: how it is encrypted. */
    public static final class Ticket {
        private final TicketEncryptionMethod encryptionMethod;

        Ticket(TicketEncryptionMethod encryptionMethod) {
            this.encryptionMethod = encryptionMethod;
        }

        public TicketEncryptionMethod getEncryptionMethod() {
            return encryptionMethod;
        }
    }

    /** Whether the signed-in user's organization offers this 2017 service; false when nobody is signed in. */
    public static boolean isServiceAvailable(EpicServicesAvailable2017 service) {
        return currentUser != null && currentUser.getAvailable2017Features().contains(service);
    }

    /** Whether the signed-in user may report arrival for appointments (security point ECHECKIN_ARRIVAL). */
    public static boolean isArrivalFeatureEnabled() {
        return currentUser != null && currentUser.hasSecurityPoint("ECHECKIN_ARRIVAL");
    }
}
