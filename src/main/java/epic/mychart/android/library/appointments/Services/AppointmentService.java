/*
 * Builds and runs the two appointment web calls and reads their XML answers into model objects,
 * reporting through the callback interfaces. Both calls resolve their path against the current
 * WebServer's URL via serviceUrl, set the user agent, add parameters and attach an XmlProcessor
 * subclass whose read method walks the answer from its root element. getAppointmentDetails turns a
 * list answer into one appointment or a failure; respondToOffer parses a RespondToOfferResponse.
 * getCancellationType is a pure rule applied to an appointment that is already loaded.
 */
package epic.mychart.android.library.appointments.Services;

import android.util.Xml;

import com.brivitra.patientengagement.core.webservice.IResponseProcessor;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceResponseParser;

/**
 * The appointment calls to the organization's server ({@code <server url>/api/<call>}), answered
 * in XML in the 2014 service namespace.
 */
public final class AppointmentService {

    /**
     * Paths relative to the server URL; serviceUrl joins them with exactly one slash.
     */
    static final String GET_APPOINTMENT_DETAILS = "api/GetAppointmentDetails";
    static final String RESPOND_TO_OFFER = "api/RespondToWaitListOffer";

    /**
     * getAppointmentDetails sends both an empty answer and a request failure to onFailure, and
     * only a non-empty list to onSuccess.
     */
    public interface AppointmentDetailsCallback {
        void onFailure(ErrorResponse errorResponse);

        void onSuccess(Appointment appointment);
    }

    public interface RespondToOfferCallback {
        void onFailure(ErrorResponse errorResponse);

        void onSuccess(RespondToOfferResponse response);
    }

    public enum ChangeAppointmentType { RESCHEDULE, CANCEL }

    /**
     * getCancellationType's results: DIRECT and REQUEST follow the appointment's own flags, CALL
     * is the fallback, and NONE means no cancel action.
     */
    public enum AppointmentCancellationType { DIRECT, REQUEST, CALL, NONE }

    private AppointmentService() {
    }

    /**
     * GETs the appointment with that CSN (in the organization, when given): the answer is an
     * {@code Appointments} element holding one {@code Appointment}. forceReload bypasses cached answers.
     */
    public static void getAppointmentDetails(String id, boolean forceReload, OrganizationInfo organization,
                                             final AppointmentDetailsCallback callback) {
        // The constructor gets true unless forceReload is set.
        WebService<List<Appointment>> service = new WebService<>(!forceReload);
        service.setUrl(serviceUrl(GET_APPOINTMENT_DETAILS));
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.addParameter("csn", id);
        // A null organization passes null as the organizationId value.
        service.addParameter("organizationId", organization == null ? null : organization.getOrganizationID());
        service.setResponseProcessor(new XmlProcessor<List<Appointment>>() {
            @Override
            List<Appointment> read(XmlPullParser parser) throws Exception {
                // Reading starts on the Appointments root tag and collects each Appointment child.
                return ServiceResponseParser.parseList(parser, "Appointment", "Appointments", Appointment.class).getItems();
            }
        });
        service.onSuccess(appointments -> {
            // A null or empty list fails with a message naming the id; when several appointments
            // come back, only the first is used.
            if (appointments == null || appointments.isEmpty()) {
                callback.onFailure(new ErrorResponse("No appointment " + id));
            } else {
                callback.onSuccess(appointments.get(0));
            }
        }).onFailure(error -> callback.onFailure(new ErrorResponse(error.getMessage())));
        service.run();
    }

    /** POSTs the answer (schedule = accept) to the entry's wait list offer. */
    public static void respondToOffer(WaitListEntry entry, boolean schedule, final RespondToOfferCallback callback) {
        // Passed false, the same value getAppointmentDetails passes on a forced reload.
        WebService<RespondToOfferResponse> service = new WebService<>(false);
        service.setUrl(serviceUrl(RESPOND_TO_OFFER));
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // The request is built as JSON, while the answer is read as XML by the processor below.
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // A null entry sends a null offerId; accept carries schedule as a boolean.
        service.addParameter("offerId", entry == null ? null : entry.getOfferId());
        service.addParameter("accept", schedule);
        service.setResponseProcessor(new XmlProcessor<RespondToOfferResponse>() {
            @Override
            RespondToOfferResponse read(XmlPullParser parser) throws Exception {
                RespondToOfferResponse response = new RespondToOfferResponse();
                // The parser stands on the root start tag here, as parse expects.
                response.parse(parser, "RespondToOfferResponse");
                return response;
            }
        });
        service.onSuccess(callback::onSuccess).onFailure(error -> callback.onFailure(new ErrorResponse(error.getMessage())));
        service.run();
    }

    /** How the patient can cancel: nothing for canceled or past visits, else directly, by request, or by calling. */
    public static AppointmentCancellationType getCancellationType(Appointment appointment) {
        // Order matters: a canceled or past visit gives NONE even if its cancel flags are set, and
        // DIRECT wins over REQUEST. For example, a future visit that allows both gives DIRECT, and
        // one that allows neither gives CALL.
        if (appointment.isCanceled() || appointment.isInPast()) {
            return AppointmentCancellationType.NONE;
        } else if (appointment.canCancelDirect()) {
            return AppointmentCancellationType.DIRECT;
        } else if (appointment.canCancelRequest()) {
            return AppointmentCancellationType.REQUEST;
        }
        return AppointmentCancellationType.CALL;
    }

    private static String serviceUrl(String call) {
        // Trailing slashes on the server URL are stripped before one is added, so a base of
        // server/app// with api/RespondToWaitListOffer gives
        // server/app/api/RespondToWaitListOffer.
        return WebServer.getOrDefaultInstance().getUrl().replaceAll("/+$", "") + "/" + call;
    }

    /** Reads an XML answer from its root element with a namespace-aware pull parser. */
    private abstract static class XmlProcessor<T> implements IResponseProcessor<T> {
        @Override
        public String getContentType() {
            return "application/xml";
        }

        @Override
        public T process(String body) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing on, tag names are read without their prefixes.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(body));
                // nextTag skips the prolog and whitespace to the root start tag, where each read
                // implementation expects to begin.
                parser.nextTag();
                return read(parser);
            } catch (Exception e) {
                // Any failure, including malformed XML or a missing root element, is rethrown as
                // one unchecked exception with the cause kept.
                throw new IllegalStateException("Unreadable appointment answer", e);
            }
        }

        abstract T read(XmlPullParser parser) throws Exception;
    }
}
