/*
 * Copies the login result into the session. onInitialLogin sets WebServer.current and the current
 * user, then passes the user's patients to onPatientsLoaded. That method stamps each patient with
 * the server URL, wraps it with its list position, and stores the list in FeatureFlags and in the
 * user context. onPatientsUpdated repeats this sync later and then broadcasts the change. The
 * server must be current before the patients are loaded, or their URL is null.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.general.PatientIndexPerson;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Keeps the session in step with the login: the signed-in user and server, and the patients the
 * user may access.
 */
public final class PatientAccountSync {

    /** Local broadcast sent when the user's patient accesses changed. */
    public static final String ACTION_PATIENT_ACCESSES_UPDATED = "patientAccessesUpdated";

    private PatientAccountSync() {
    }

    /** The user of the response becomes the signed-in user of the server (the current user context), with the patients loaded so far. */
    public static void onInitialLogin(Context context, AuthenticateResponse response, WebServer server) {
        // Set first because onPatientsLoaded reads the URL from WebServer.current.
        WebServer.current = server;
        FeatureFlags.setCurrentUser(response.getUserData());
        // The returned context is not kept; the call is made for its effect inside
        // ContextProvider.
        ContextProvider.get().getUserContext(server, (IPEUser) response.getUserData());
        onPatientsLoaded(response.getUserData().getPatientData());
    }

    /** The patients become the session's patient accesses, in list order, and the user context's patients. */
    public static void onPatientsLoaded(List<MyChartPatient> patients) {
        List<PatientIndexPerson> persons = new ArrayList<>();
        String url = WebServer.current == null ? null : WebServer.current.getUrl();
        if (patients != null) {
            for (int i = 0; i < patients.size(); i++) {
                MyChartPatient patient = patients.get(i);
                // Each patient object is changed in place, so the caller's list also sees the URL.
                patient.webServiceUrl = url;
                // The index i is stored with the patient; for example, the second patient gets 1.
                persons.add(new PatientIndexPerson(patient, i));
            }
        }
        // A null list still replaces the stored persons, with an empty list.
        FeatureFlags.setPatientPersons(persons);
        UserContext userContext = FeatureFlags.getUserContext();
        // Without a user context, only FeatureFlags is updated.
        if (userContext != null) {
            ContextProvider.get().updatePatients(WebServer.current, userContext.getUser(), new ArrayList<IPEPatient>(persons));
        }
    }

    /** Syncs the patients again and tells the app the patient accesses changed. */
    public static void onPatientsUpdated(List<MyChartPatient> patients, Context context) {
        onPatientsLoaded(patients);
        // A null context skips the broadcast but not the sync.
        if (context != null) {
            BroadcastManager.sendLocalBroadcast(context, ACTION_PATIENT_ACCESSES_UPDATED);
        }
    }
}
