/*
 * Models one appointment, filled either by parseFromXml, which switches on the lowercased name of
 * each child tag of a server XML element, or by the Parcel constructor, which must read fields in
 * exactly the order writeToParcel writes them. Nested enums map the server's codes to constants,
 * most falling back to a default for unknown codes. Getters derive display data such as the visit
 * title, time zone, location name and e-check-in status, several by recursing into component
 * appointments. getProvider and getDepartment fill their fields lazily from the provider list
 * unless the panel-appointments service is available.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.utilities.GenericUtils;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.BannerMessage;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceResponseParser;
import epic.mychart.android.library.utilities.AppNavigator;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Appointment implements IParcelable
{
    /**
     * Android's unparceling entry point; the Parcel constructor also passes it to readTypedList,
     * so component appointments are rebuilt recursively by the same constructor.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Confirmation states parsed from the server's numeric strings by getEnum and carried across a
     * Parcel by constant name rather than by number.
     */
    public enum AppointmentConfirmStatus
    {
        Unknown(0),
        Confirmed(1),
        NotConfirmed(2),
        Removed(3);

        /**
         * Null, empty and "0" all give Unknown; "1" to "3" give Confirmed, NotConfirmed and
         * Removed; any other text, such as "7" or " 1", matches no branch and returns null, so
         * getConfirmStatus can return null.
         */
        public static AppointmentConfirmStatus getEnum(String string)
        {
            AppointmentConfirmStatus ret = null;

            if(TextUtil.isNullOrEmpty(string))
            {
                ret = Unknown;
            }
            else if(string.equals("0"))
            {
                ret = Unknown;
            }
            else if(string.equals("1"))
            {
                ret = Confirmed;
            }
            else if(string.equals("2"))
            {
                ret = NotConfirmed;
            }
            else if(string.equals("3"))
            {
                ret = Removed;
            }

            return ret;
        }

        AppointmentConfirmStatus(int value)
        {
        }
    }

    /**
     * This enum provides a reason for why the Telemedicine appointment can't be joined.
     */
    public enum TelemedicineCannotJoinReason {
        NONE(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        UNDEFINED(-1);

        private int value;

        public int getValue(){
            return this.value;
        }

        /**
         * Integer.valueOf throws NumberFormatException for null or non-numeric text, which leaves
         * UNDEFINED; numeric text goes through the int overload, so "3" gives CONFERENCE_FULL and
         * "9" gives UNDEFINED.
         */
        public static TelemedicineCannotJoinReason getEnum(String value) {
            TelemedicineCannotJoinReason ret = UNDEFINED;
            try {
                ret = getEnum(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                // Do nothing
            }
            return ret;
        }

        /**
         * Linear scan over the constants; each value is distinct, and UNDEFINED's own -1 matches
         * too, so writing getValue() to a Parcel and reading it back restores the same constant.
         */
        public static TelemedicineCannotJoinReason getEnum(int value) {
            for (TelemedicineCannotJoinReason it : values()) {
                if (it.value == value) {
                    return it;
                }
            }
            return UNDEFINED;
        }

        TelemedicineCannotJoinReason(int reason){
            this.value = reason;
        }
    }

    /**
     * Values start at 1 with Unknown as -1, so 0 and any other unlisted integer come back as
     * Unknown through valueOf(int).
     */
    public enum ECheckInStatus {
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;

        /**
         * Overloads the generated valueOf(String) with a lookup by numeric code; used both for the
         * parsed echeckinstatus text and for the int stored in a Parcel.
         */
        public static ECheckInStatus valueOf(int value)
        {
            for (ECheckInStatus it : values()) {
                if (it.getValue() == value) {
                    return it;
                }
            }
            return Unknown;
        }

        ECheckInStatus(int value) {
            this.value = value;
        }

        public int getValue() {return this.value; }
    }

    public enum VisitMode
    {
        Unknown (0),
        InPerson (1),
        Video (2),
        Telephone (3),
        ClinicToClinicVideo (4),
        EVisit (5),
        PatientNotPresent (6);

        private int _value;

        /**
         * Unlike the other lookups here, an unmatched code such as 7 gives null; writeToParcel
         * writes 0 for a null mode, so such an appointment comes back from a Parcel as Unknown
         * rather than null.
         */
        public static VisitMode valueOf(int value)
        {
            for (VisitMode it : values())
            {
                if (it._value == value)
                {
                    return it;
                }
            }
            return null;
        }

        VisitMode(int value)
        {
            this._value = value;
        }

        public int getValue()
        {
            return this._value;
        }
    }

    public enum ArrivalStatus
    {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2),
        EDARRIVED(3);

        private int _value;
        ArrivalStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Unmatched codes fall back to DEFAULT, which isArrived treats as not arrived.
         */
        public static ArrivalStatus valueOf(int arrivalstatus)
        {
            for (ArrivalStatus status: ArrivalStatus.values())
            {
                if (status.getValue() == arrivalstatus)
                {

                    return status;
                }
            }
            return DEFAULT;
        }
    }

    public enum VisitCategory {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        private int _value;
        VisitCategory(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Codes outside 0 to 9 become Unknown; isSurgeryVisit then falls back to the surgery flag,
         * and isInPast to the date.
         */
        public static VisitCategory valueOf(int value)
        {
            for (VisitCategory category: VisitCategory.values())
            {
                if (category._value == value)
                {
                    return category;
                }
            }
            return Unknown;
        }

    }

    public enum AvsType {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;
        AvsType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Codes outside 0 to 4 become Unknown.
         */
        public static AvsType valueOf(int avstype)
        {
            for (AvsType type: AvsType.values())
            {
                if (type.getValue() == avstype)
                {

                    return type;
                }
            }
            return Unknown;
        }
    }

    /**
     * Three-state result for the islocationbasedarrivalallowed tag: UNKNOWN while the tag has not
     * been seen, otherwise NO or YES from the parsed boolean.
     */
    public enum ArrivalAllowedStatus {
        UNKNOWN(0),
        NO(1),
        YES(2);

        private int _value;
        ArrivalAllowedStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static ArrivalAllowedStatus valueOf(int value)
        {
            for (ArrivalAllowedStatus type: ArrivalAllowedStatus.values())
            {
                if (type.getValue() == value)
                {

                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Set from the dat tag; equals compares it when either side lacks a csn, and getSecondaryId
     * returns it.
     */
    private String appointmentKey;
    private String csn;
    /**
     * -1 in a freshly built appointment but 0 when the vendorid text fails to parse, so the two
     * cases stay distinguishable.
     */
    private int vendorId;
    /**
     * Final and assigned in each constructor, empty in the default one and read from the Parcel in
     * the other; parseVisitType then fills it in place rather than replacing it.
     */
    private final Category visitType;

    private String legacyValue;
    private Provider provider;
    private Department department;

    private AppointmentConfirmStatus confirmStatus;
    private String patientInstructions;
    private String htmlPatientInstructions;
    private String timeOfDay;
    private Copay copay;
    private String deptTimeZone;

    private WaitListEntry waitListEntry;

    private Date arrivalDateTime;
    private Date arrivalWindowStart;
    private Date arrivalWindowEnd;
    private Date queueJoinTime;
    private String barcodeKey;
    private int duration;
    private String earlyArrivalReason;

    /**
     * Starts as UNDEFINED, the same value the lookups return for unknown or unparseable codes.
     */
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    private String fdiId;
    private String waitingRoomFdiId;
    private String hardwareTestFdiId;
    private int earlyStartDuration;
    private String referenceId;

    private VisitMode visitMode = VisitMode.Unknown;
    private String appointmentName;

    /**
     * Child appointments of a multi-component visit, each itself an Appointment; many getters
     * recurse into them, and more than one entry makes isMultiComponent true.
     */
    private final List componentAppointments = new ArrayList(0);
    /**
     * Filled by the provider and providers tags; getProvider falls back to its first entry when no
     * primary provider was set.
     */
    private final ArrayList providers = new ArrayList(1);
    private final ArrayList videoVisitInvitedGuests = new ArrayList();
    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;
    private byte[] barcode = null;
    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;
    private final ArrayList historyQuestionnaires = new ArrayList(0);
    private final ArrayList questionnaires = new ArrayList(0);
    private final ArrayList feedbackQuestionnaireLinks = new ArrayList(0);
    /**
     * Kept in step with contextualFeatures by setArrivalAdditionalActions; only this list is
     * parceled, and the reader rebuilds the other from it.
     */
    private List arrivalAdditionalActions = new ArrayList();
    /**
     * Derived CustomFeature objects, one per arrival action, each typed CONTEXTUAL_FDI.
     */
    private List contextualFeatures = new ArrayList();
    private final ArrayList additionalActions = new ArrayList();
    private final ArrayList eCheckInSteps = new ArrayList(0);
    /**
     * Parsed in place by the orginfo tag and read directly by equals and isExternal;
     * getOrgInfoList inserts it as the list head when the list is empty.
     */
    private OrganizationInfo organizationInfo = new OrganizationInfo();
    private List orgInfoList = new ArrayList();
    private VisitCategory visitCategory = VisitCategory.Unknown;
    private AppointmentLocation location = new AppointmentLocation();
    /**
     * Not final: the cases tag replaces the whole list, and getSurgicalCases recreates it if it is
     * null.
     */
    private List surgicalCases = new ArrayList();
    private AvsType avsType = AvsType.Unknown;
    /**
     * The server's count; getProcedureCount counts procedures in surgicalCases only when this is 0
     * or less.
     */
    private int procedureCount;
    private String primaryProcedureName;

    private boolean timeNull;
    private boolean cancelRequestAllowed;
    private boolean cancelDirectAllowed;
    private boolean cancelRequestSent;
    private boolean surgery;
    private boolean clinicalInfoAvailable;
    private boolean clinicalNoteAvailable;
    private boolean notesOnly;
    private boolean telemedicine;
    private boolean unverifiedOnDemandVideoVisit;
    private boolean canJoinVideoVisit;
    private boolean onDemand;
    private boolean dxrAppointment;
    private Date dateTime;
    private Date dischargeDate;
    private boolean hasNotificationBeenSent;
    private boolean hasMoAvs = false;
    private boolean eCheckInWillBeRequired;
    private boolean paymentWillBeRequired;
    private boolean hasEVisit;
    private boolean showOnlyArrivalTime;
    private boolean inProgress;
    private boolean residentialMed;
    private boolean timeTbd;
    private boolean canAddToWaitlist;
    private boolean hasExternalAdmissionsSecurity;
    private boolean hasPdfSnapshot;
    private boolean onWaitList;
    private boolean canInviteVideoVisitGuests;
    private boolean canReschedule;
    private boolean canceled;
    private boolean leftWithoutSeen;
    private boolean noShow;
    private boolean additionalStepsRequired;
    private boolean notViewed;
    private boolean editable;
    private boolean hasPvg;
    private boolean inHomeVisit;
    private boolean hovPreadmission;
    private int numberOfAvailableAppointments;
    private boolean canDisplayDuration;
    private boolean hideVisitTime;
    private boolean userInitiatedArrivalAllowed;
    private boolean infinite;
    private boolean hasExternalApptDetailsSecurity;
    private boolean hasExternalVisitSummarySecurity;
    private boolean hasMoPvd;
    private String ticketId;
    private EVisit eVisit;
    private String patientNextStepInstructions;
    private int selfArrivalMechanism;
    private JustScheduledDetails justScheduledDetails;

    private String encryptedLvvId;

    /**
     * Filled on the first resolveTimeZone call and never parceled, so an appointment rebuilt from
     * a Parcel resolves its zone again.
     */
    private TimeZone resolvedTimeZone;
    /**
     * May stay null; getArrivalAllowedStatus maps null to UNKNOWN, and writeToParcel writes
     * through that getter.
     */
    private ArrivalAllowedStatus arrivalAllowedStatus;

    /**
     * Creates an empty appointment for parseFromXml to fill; visitType must exist here since
     * parseVisitType writes into it rather than replacing it.
     */
    public Appointment() {
        visitType = new Category();
        vendorId = -1;
    }

    /**
     * Mirrors writeToParcel read for read, so inserting, dropping or reordering a field on one
     * side shifts every later value. The final lists are created by their field initializers
     * before this body runs, so readTypedList and readStringList fill them in place.
     */
    public Appointment(Parcel in) {
        in.readTypedList(componentAppointments, CREATOR);
        appointmentKey = in.readString();
        csn = in.readString();
        visitType = in.readParcelable(Category.class.getClassLoader());
        legacyValue = in.readString();
        provider = in.readParcelable(Provider.class.getClassLoader());
        department = in.readParcelable(Department.class.getClassLoader());
        in.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        in.readTypedList(questionnaires, Questionnaire.CREATOR);
        in.readStringList(feedbackQuestionnaireLinks);
        in.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        try {
            // writeToParcel stores the constant's name, or "" for null; valueOf("") throws
            // IllegalArgumentException, which the catch turns back into null.
            confirmStatus = AppointmentConfirmStatus.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            confirmStatus = null;
        }
        patientInstructions = in.readString();
        htmlPatientInstructions = in.readString();
        timeOfDay = in.readString();
        // The length must equal the 45 values written in writeToParcel, because readBooleanArray
        // only fills an array of matching length.
        boolean[] flags = new boolean[45];
        in.readBooleanArray(flags);
        // index 5 is written but unused
        timeNull = flags[0];
        cancelRequestAllowed = flags[1];
        cancelDirectAllowed = flags[2];
        cancelRequestSent = flags[3];
        surgery = flags[4];
        clinicalInfoAvailable = flags[6];
        telemedicine = flags[7];
        canJoinVideoVisit = flags[8];
        timeTbd = flags[9];
        canAddToWaitlist = flags[10];
        hasPdfSnapshot = flags[11];
        canDisplayDuration = flags[12];
        onWaitList = flags[13];
        additionalStepsRequired = flags[14];
        canReschedule = flags[15];
        editable = flags[16];
        hasPvg = flags[17];
        inHomeVisit = flags[18];
        onDemand = flags[19];
        notViewed = flags[20];
        canceled = flags[21];
        noShow = flags[22];
        leftWithoutSeen = flags[23];
        hasMoAvs = flags[24];
        dxrAppointment = flags[25];
        clinicalNoteAvailable = flags[26];
        hasEVisit = flags[27];
        showOnlyArrivalTime = flags[28];
        userInitiatedArrivalAllowed = flags[29];
        hasNotificationBeenSent = flags[30];
        hovPreadmission = flags[31];
        hideVisitTime = flags[32];
        infinite = flags[33];
        inProgress = flags[34];
        notesOnly = flags[35];
        residentialMed = flags[36];
        hasMoPvd = flags[37];
        hasExternalApptDetailsSecurity = flags[38];
        hasExternalVisitSummarySecurity = flags[39];
        hasExternalAdmissionsSecurity = flags[40];
        unverifiedOnDemandVideoVisit = flags[41];
        eCheckInWillBeRequired = flags[42];
        paymentWillBeRequired = flags[43];
        canInviteVideoVisitGuests = flags[44];
        // The writer uses -1 for a null date and only positive times become a Date here, so a
        // stored time of exactly 0 also reads back as null; the four arrival and queue times below
        // follow the same rule.
        long dateTimeMillis = in.readLong();
        if (dateTimeMillis > 0L) {
            dateTime = new Date(dateTimeMillis);
        }
        long dischargeMillis = in.readLong();
        if (dischargeMillis > 0L) {
            dischargeDate = new Date(dischargeMillis);
        }
        copay = in.readParcelable(Copay.class.getClassLoader());
        deptTimeZone = in.readString();
        in.readTypedList(providers, Provider.CREATOR);
        waitListEntry = in.readParcelable(WaitListEntry.class.getClassLoader());
        eCheckInStatus = ECheckInStatus.valueOf(in.readInt());
        long arrivalMillis = in.readLong();
        if (arrivalMillis > 0L) {
            arrivalDateTime = new Date(arrivalMillis);
        }
        long windowStartMillis = in.readLong();
        if (windowStartMillis > 0L) {
            arrivalWindowStart = new Date(windowStartMillis);
        }
        long windowEndMillis = in.readLong();
        if (windowEndMillis > 0L) {
            arrivalWindowEnd = new Date(windowEndMillis);
        }
        long queueJoinMillis = in.readLong();
        if (queueJoinMillis > 0L) {
            queueJoinTime = new Date(queueJoinMillis);
        }
        // The length is read first so readByteArray gets an array of the size the writer used;
        // with no barcode the length is 0 and the field becomes an empty array, not null.
        barcode = new byte[in.readInt()];
        in.readByteArray(barcode);
        duration = in.readInt();
        earlyArrivalReason = in.readString();
        barcodeKey = in.readString();
        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(in.readInt());
        vendorId = in.readInt();
        fdiId = in.readString();
        waitingRoomFdiId = in.readString();
        hardwareTestFdiId = in.readString();
        earlyStartDuration = in.readInt();
        // May be null if null was written; getOrgInfoList then creates a new OrganizationInfo when
        // the org list is empty.
        organizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        in.readTypedList(orgInfoList, OrganizationInfo.CREATOR);
        referenceId = in.readString();
        // The null result for an unmatched code cannot arise from writeToParcel's output, which
        // only writes codes of real constants or 0.
        visitMode = VisitMode.valueOf(in.readInt());
        visitCategory = VisitCategory.valueOf(in.readInt());
        location = in.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(in.readInt());
        eVisit = in.readParcelable(EVisit.class.getClassLoader());
        patientNextStepInstructions = in.readString();
        // contextualFeatures is not parceled; setArrivalAdditionalActions rebuilds it from the
        // arrival actions.
        setArrivalAdditionalActions(in.createTypedArrayList(FeatureDetails.CREATOR));
        selfArrivalMechanism = in.readInt();
        justScheduledDetails = in.readParcelable(JustScheduledDetails.class.getClassLoader());
        numberOfAvailableAppointments = in.readInt();
        appointmentName = in.readString();
        ticketId = in.readString();
        encryptedLvvId = in.readString();
        in.readTypedList(surgicalCases, SurgicalCase.CREATOR);
        procedureCount = in.readInt();
        primaryProcedureName = in.readString();
        arrivalStatus = ArrivalStatus.valueOf(in.readInt());
        arrivalAllowedStatus = ArrivalAllowedStatus.valueOf(in.readInt());
        in.readStringList(additionalActions);
        in.readStringList(videoVisitInvitedGuests);
    }

    /**
     * Provides the FDI ID for this model, if it has one. Will return a blank
     * string otherwise.
     * @return The FDI ID associated with this appointment. If none, it will
     * return a blank string ("")
     */
    public String getFdiId() {
        return (hasFdiId()) ? fdiId : "";
    }

    public int getSelfArrivalMechanism() {
        return selfArrivalMechanism;
    }

    public void setSelfArrivalMechanism(int selfArrivalMechanism) {
        this.selfArrivalMechanism = selfArrivalMechanism;
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    /**
     * Whitespace-only ids count as missing, matching getHardwareTestFdiId's fallback to an empty
     * string.
     */
    public boolean hasHardwareTestFdiId() {
        return !StringUtils.isNullOrWhiteSpace(hardwareTestFdiId);
    }

    public boolean isClinicalInfoAvailable()
    {
        return clinicalInfoAvailable;
    }

    public AppointmentConfirmStatus getConfirmStatus()
    {
        return confirmStatus;
    }

    public void setConfirmStatus(AppointmentConfirmStatus confirmStatus)
    {
        this.confirmStatus = confirmStatus;
    }

    public String getTimeOfDay()
    {
        return timeOfDay;
    }

    public Copay getCopay()
    {
        return copay;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException
    {
        // Advances event by event until isInElement reports the end of endTag; only start tags are
        // handled, and each matched case consumes its own subtree through nextText or a nested
        // parser. An unknown tag is not skipped, so its child start tags are seen by this same
        // switch.
        for(int type = parser.next(); ServiceResponseParser.isInElement(parser, type, endTag); type = parser.next())
        {
            if (type == XmlPullParser.START_TAG)
            {
                // Lowercasing makes matching case-insensitive, which is why every case label is
                // lowercase; a label with capitals would never match.
                String name = TextUtil.toLowerCase(ServiceResponseParser.getTagName(parser));

                switch (name) {
                    case "dat":
                        setAppointmentKey(parser.nextText());
                        break;
                    // A single provider both becomes the primary provider and replaces the whole
                    // providers list; a later providers tag replaces the list again.
                    case "provider":
                        Provider provider = new Provider(true);
                        provider.parseFromXml(parser, "provider");
                        setProvider(provider);
                        providers.clear();
                        providers.add(provider);
                        break;
                    case "date":
                        // Both date and datetime set dateTime, in different formats; whichever
                        // appears later in the element wins.
                        setDateTime(DateUtil.parseServerDate(parser.nextText()));
	                    break;
                    case "location":
                        location.parseFromXml(parser, "location");
                        break;
                    case "copay":
                        // A nil copay element leaves any earlier copay in place rather than
                        // clearing it; waitlistentry and evisit behave the same.
                        if (!ServiceResponseParser.isNil(parser)) {
                            Copay copay = new Copay();
                            copay.parseFromXml(parser, "copay");
                            this.copay = copay;
                        }
                        break;
                    case "isnotviewed":
                        // Boolean.valueOf gives true only for "true" in any letter case, so empty
                        // or malformed text reads as false; the same holds for every boolean tag
                        // below.
                        setNotViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isclinicalinformationavailable":
                        setClinicalInfoAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isclinicalnoteavailable":
                        setClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "patientinstruction":
                        setPatientInstructions(TextUtil.formatText(parser.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        setHtmlPatientInstructions(parser.nextText());
                        break;
                    case "patientnextstepinstructions":
                        setPatientNextStepInstructions(parser.nextText());
                        break;
                    case "csn":
                        setCsn(parser.nextText());
                        break;
                    case "primarydepartment":
                        Department department = new Department();
                        department.parseFromXml(parser, "PrimaryDepartment");
                        this.department = department;
                        break;
                    case "orginfo":
                        // Parses into the existing organizationInfo object, so values from an
                        // earlier parse persist unless the new element overwrites them.
                        organizationInfo.parseFromXml(parser, "orgInfo");
                        setOrganizationInfo(organizationInfo);
                        break;
                    case "orginfolist":
                        setOrgInfoList(ServiceResponseParser.parseList(parser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                        break;
                    case "historyquestionnaires":
                        // Clearing first makes a repeated tag replace the list rather than append
                        // to it; the questionnaire, feedback link, action, step and guest lists
                        // follow the same pattern.
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(ServiceResponseParser.parseList(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    case "questionnaires":
                        questionnaires.clear();
                        questionnaires.addAll(ServiceResponseParser.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    case "feedbackquestionnairelinks":
                        feedbackQuestionnaireLinks.clear();
                        ServiceResponseParser.parseStringList(parser, type, feedbackQuestionnaireLinks, "FeedbackQuestionnaireLinks");
                        break;
                    case "istelemedicine":
                        telemedicine = Boolean.valueOf(parser.nextText());
                        break;
                    case "visittype":
                        parseVisitType(parser);
                        break;
                    case "islocationbasedarrivalallowed":
                        try {
                            // Any text other than true, including empty text, gives NO; UNKNOWN
                            // remains only when this tag never appears.
                            setArrivalAllowedStatus(Boolean.valueOf(parser.nextText())
                                    ? ArrivalAllowedStatus.YES : ArrivalAllowedStatus.NO);
                        } catch (NumberFormatException e) {
                            setArrivalAllowedStatus(ArrivalAllowedStatus.UNKNOWN);
                        }
                        break;
                    case "iscanceled":
                        setCanceled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isuserinitiatedarrivalallowed":
                        setUserInitiatedArrivalAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "surgerytimeofday":
                        setTimeOfDay(parser.nextText());
                        break;
                    case "confirmstatus":
                        setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isnoshow":
                        setNoShow(Boolean.valueOf(parser.nextText()));
                        break;
                    case "canreschedule":
                        canReschedule = Boolean.valueOf(parser.nextText());
                        break;
                    case "canaddtowaitlist":
                        canAddToWaitlist = Boolean.valueOf(parser.nextText());
                        break;
                    case "istimetbd":
                        timeTbd = Boolean.valueOf(parser.nextText());
                        break;
                    case "arrivalstatus":
                        try {
                            // Non-numeric text falls back to DEFAULT, and an unlisted number
                            // reaches DEFAULT through valueOf.
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "arrivaldatetime":
                        arrivalDateTime = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "arrivalwindowstartdatetime":
                        arrivalWindowStart = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "arrivalwindowenddatetime":
                        arrivalWindowEnd = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "selfarrivalmechanism":
                        // No catch here: non-numeric text throws NumberFormatException out of
                        // parseFromXml, as it also does for procedurecount, cannotjoinreason,
                        // numberofavailableappointments, visitcategory, avstype and
                        // telehealthmode.
                        setSelfArrivalMechanism(Integer.valueOf(parser.nextText()));
                        break;
                    case "procedurecount":
                        procedureCount = Integer.valueOf(parser.nextText());
                        break;
                    case "primaryprocedurename":
                        primaryProcedureName = parser.nextText();
                        break;
                    case "cases":
                        // Replaces the list object itself with the parsed items rather than
                        // copying into the existing list.
                        surgicalCases = ServiceResponseParser.parseList(parser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    case "earlystartduration":
                        try {
                            earlyStartDuration = Integer.valueOf(parser.nextText());
                        } catch (NumberFormatException e) {
                            earlyStartDuration = 0;
                        }
                        break;
                    case "queuejointimeiso":
                        queueJoinTime = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "duration":
                    case "durationminutes":
                        try {
                            // duration and durationminutes share this case; unparseable text gives
                            // 0, and the later tag wins when both appear.
                            duration = Integer.valueOf(parser.nextText());
                        } catch (NumberFormatException e) {
                            duration = 0;
                        }
                        break;
                    case "earlyarrivalreason":
                        earlyArrivalReason = StringUtils.normalize(parser.nextText());
                        break;
                    case "cancelrequestallowed":
                        setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestsent":
                        setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "canceldirectallowed":
                        setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "barcode":
                        // The element text is turned into raw image bytes by
                        // AppNavigator.decodeBytes; getBarcodeBitmap later decodes these bytes
                        // into a bitmap.
                        barcode = AppNavigator.decodeBytes(parser.nextText());
                        break;
                    case "barcodekey":
                        barcodeKey = parser.nextText();
                        break;
                    case "arrivaladditionalactions":
                        // Goes through setArrivalAdditionalActions so contextualFeatures is
                        // rebuilt from the new list.
                        setArrivalAdditionalActions(ServiceResponseParser.parseList(parser, "CustomFeature", "ArrivalAdditionalActions", FeatureDetails.class).getItems());
                        break;
                    case "providers":
                        providers.clear();
                        List provList = ServiceResponseParser.parseList(parser, "provider", "providers", Provider.class).getItems();
                        providers.addAll(provList);
                        // keep at least one (empty) provider
                        if (providers.size() == 0) {
                            providers.add(new Provider(true));
                        }

                        break;
                    case "additionalactions":
                        additionalActions.clear();
                        ServiceResponseParser.parseStringList(parser, type, additionalActions, "AdditionalActions");
                        break;
                    case "echeckinsteps":
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(ServiceResponseParser.parseList(parser, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    case "echeckinstatus":
                        try {
                            // Non-numeric text gives Unknown, and unlisted numbers reach Unknown
                            // through valueOf.
                            eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(parser.nextText()));
                        } catch (NumberFormatException e) {
                            eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "echeckinwillberequired":
                        eCheckInWillBeRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "waitlistentry":
                        if (!ServiceResponseParser.isNil(parser)) {
                            WaitListEntry entry = new WaitListEntry();
                            entry.parseFromXml(parser, "WaitListEntry");
                            setWaitListEntry(entry);
                        }
                        break;
                    case "paymentwillberequired":
                        paymentWillBeRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "waitingroomfdiid":
                        waitingRoomFdiId = parser.nextText();
                        break;
                    case "ishovpreadmission":
                        hovPreadmission = Boolean.valueOf(parser.nextText());
                        break;
                    case "fdiid":
                        fdiId = parser.nextText();
                        break;
                    case "depttimezone":
                        setDeptTimeZone(parser.nextText());
                        break;
                    case "cannotjoinreason":
                        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(Integer.valueOf(parser.nextText()));
                        break;
                    case "isondemand":
                        onDemand = Boolean.valueOf(parser.nextText());
                        break;
                    case "ticketid":
                        ticketId = parser.nextText();
                        break;
                    case "numberofavailableappointments":
                        numberOfAvailableAppointments = Integer.valueOf(parser.nextText());
                        break;
                    case "caninvitevideovisitguests":
                        canInviteVideoVisitGuests = Boolean.valueOf(parser.nextText());
                        break;
                    case "videovisitinvitedguests":
                        videoVisitInvitedGuests.clear();
                        ServiceResponseParser.parseStringList(parser, type, videoVisitInvitedGuests, "VideoVisitInvitedGuests");
                        break;
                    case "isinhomevisit":
                        inHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "isdxrappointment":
                        dxrAppointment = Boolean.valueOf(parser.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        additionalStepsRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "isinprogress":
                        inProgress = Boolean.valueOf(parser.nextText());
                        break;
	                 case "visitcategory":
		                setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
		                break;
                    case "canjoinvideovisit":
                        canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "datetime":
                        setDateTime(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    case "dischargedateiso":
                        setDischargeDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    case "isinfinite":
                        infinite = Boolean.valueOf(parser.nextText());
                        break;
                    case "primaryprovider":
                        // Unlike the provider tag, this sets only the primary provider and leaves
                        // the providers list untouched.
                        Provider primaryProvider = new Provider(true);
                        primaryProvider.parseFromXml(parser, "PrimaryProvider");
                        setProvider(primaryProvider);
                        break;
                    case "hardwaretestfdiid":
                        hardwareTestFdiId = parser.nextText();
                        break;
                    case "candisplayduration":
                        canDisplayDuration = Boolean.valueOf(parser.nextText());
                        break;
                    case "isonwaitlist":
                        onWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "hasnotificationbeensent":
                        setHasNotificationBeenSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "shouldhidevisittime":
                        hideVisitTime = Boolean.valueOf(parser.nextText());
                        break;
                    case "haspvg":
                        hasPvg = Boolean.valueOf(parser.nextText());
                        break;
                    case "haspdfsnapshot":
                        setHasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                        break;
                    case "referenceid":
                        setReferenceId(parser.nextText());
                        break;
                    case "istimenull":
                        setTimeNull(Boolean.valueOf(parser.nextText()));
                        break;
                    case "appointmentname":
                        appointmentName = parser.nextText();
                        break;
                    case "vendorid":
                        try {
                            vendorId = Integer.valueOf(parser.nextText());
                        } catch (NumberFormatException e) {
                            vendorId = 0;
                        }
                        break;
                    case "isunverifiedondemandvideovisit":
                        unverifiedOnDemandVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "hasexternaladmissionssecurity":
                        hasExternalAdmissionsSecurity = Boolean.valueOf(parser.nextText());
                        break;
                    case "hasexternalapptdetailssecurity":
                        hasExternalApptDetailsSecurity = Boolean.valueOf(parser.nextText());
                        break;
                    case "hasexternalvisitsummarysecurity":
                        hasExternalVisitSummarySecurity = Boolean.valueOf(parser.nextText());
                        break;
                    case "isnotesonly":
                        setNotesOnly(Boolean.valueOf(parser.nextText()));
                        break;
                    case "componentappointments":
                        componentAppointments.clear();
                        // componentappointments and detailedcomponentappointments both replace the
                        // same list, each child parsed by this same method; whichever tag comes
                        // later wins.
                        componentAppointments.addAll(ServiceResponseParser.parseList(parser, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        break;
                    case "detailedcomponentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(ServiceResponseParser.parseList(parser, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        break;
                    case "encryptedlvvid":
                        encryptedLvvId = String.valueOf(parser.nextText());
                        break;
                    case "isresidentialmed":
                        residentialMed = Boolean.valueOf(parser.nextText());
                        break;
                    case "avstype":
                        setAvsType(AvsType.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    case "hasmoavs":
                        setHasMoAvs(Boolean.valueOf(parser.nextText()));
                        break;
                    case "hasmopvd":
                        hasMoPvd = Boolean.valueOf(parser.nextText());
                        break;
                    case "telehealthmode":
                        setVisitMode(VisitMode.valueOf((Integer.valueOf(parser.nextText()))));
                        break;
                    case "evisit":
                        if (!ServiceResponseParser.isNil(parser)) {
                            // hasEVisit is set only here, for a non-nil element, and getVisitTitle
                            // reads getEVisit only when it is true.
                            hasEVisit = true;
                            eVisit = EVisitParser.parse(parser, "evisit");
                        }
                        break;
                    case "issurgery":
                        setSurgery(Boolean.valueOf(parser.nextText()));
                        break;
                    case "showonlyarrivaltime":
                        setShowOnlyArrivalTime(Boolean.valueOf(parser.nextText()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setArrivalAllowedStatus(ArrivalAllowedStatus status) {
        arrivalAllowedStatus = status;
    }

    public boolean isTimeNull()
    {
        return timeNull;
    }

	public boolean hasMoAvs()
	{
		return hasMoAvs;
	}

	public void setAvsType(AvsType avsType)
	{
		this.avsType = avsType;
	}

	public void setHasMoAvs(boolean hasMoAvs) {
        this.hasMoAvs = hasMoAvs;
    }

	public boolean hasMoPvd()
	{
		return hasMoPvd;
	}

	/**
	 * Returns the live list; changing it through setArrivalAdditionalActions rather than directly
	 * keeps contextualFeatures in step.
	 */
	public List getArrivalAdditionalActions()
	{
		return arrivalAdditionalActions;
	}

    public String getCsn() {
        return csn;
    }

	public VisitCategory getVisitCategory()
	{
		return visitCategory;
	}

	public void setVisitCategory(VisitCategory visitCategory)
	{
		this.visitCategory = visitCategory;
	}

    public String getReferenceId() {
        return referenceId;
    }

    public boolean isAreAdditionalStepsRequired() {
        return additionalStepsRequired;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }

    public boolean isNotViewed() {
        return notViewed;
    }

	public void setHasNotificationBeenSent(boolean bool)
	{
		hasNotificationBeenSent = bool;
	}

    public List getFeedbackQuestionnaireLinks()
	{
		return feedbackQuestionnaireLinks;
	}

    public boolean hasFdiId()
	{
		return !StringUtils.isNullOrWhiteSpace(fdiId);
	}

    public String getEncryptedLvvId() {
        return encryptedLvvId;
    }

	public void setVisitMode(VisitMode visitMode)
	{
		this.visitMode = visitMode;
	}

    public String getTicketId() {
        return ticketId;
    }

    public String getAppointmentKey()
    {
        return appointmentKey;
    }

	public boolean hasNotificationBeenSent()
	{
		return hasNotificationBeenSent;
	}

    public void setJustScheduledDetails(JustScheduledDetails details)
    {
        justScheduledDetails = details;
    }

    public JustScheduledDetails getJustScheduledDetails()
    {
        return justScheduledDetails;
    }

	public boolean isClinicalNoteAvailable()
	{
		return clinicalNoteAvailable;
	}

	/**
     * Returns whether or not the time for this Appointment is set to be TBD and is not set yet.
     * @return True if the time is TBD and has not yet been set.
     *         False, otherwise.
     */
    public boolean isTimeTbdAndNotSet()
    {
        // True only when timeTbd is set and timeOfDay is null or empty: timeTbd with "AM" gives
        // false, and a false timeTbd gives false whatever timeOfDay holds.
        return this.timeTbd && !TextUtils.isEmpty(this.timeOfDay) ? false : this.timeTbd;
    }

    public boolean isMultiComponent()
    {
        // Needs two or more components; a single component makes hasComponentAppointments true but
        // this false.
        return getComponentAppointments().size() > 1;
    }

    public void setWaitListEntry(WaitListEntry entry) {
        waitListEntry = entry;
    }

    /**
     * Get the location for this appointment. Returns 0/0 when there is no provider or department.
     * @return Full coordinate (latitude/longitude) of the appointment's department
     */
    public LatLng getLatLng() {
        // Both getters run first and may cache fallback values, so this call can fill provider and
        // department as a side effect.
        return (getProvider() != null && getDepartment() != null) ? getDepartment().getLatLng() : new LatLng(0, 0);
    }

    /**
     * Returns the TimeZone for this appointment.
     * @return The Timezone for this appointment. Will be the device's timezone if no TimeZone is specified.
     */
    public TimeZone getAppointmentTimeZone()
    {
        // Virtual visits use the device zone and bypass resolveTimeZone entirely, so location or
        // department zones never apply to them.
        if(isVirtualVisit())
        {
            return TimeZone.getDefault();
        }

        TimeZone returnValue = resolveTimeZone();
        if (returnValue == null) {
            returnValue = TimeZone.getDefault();
        }

        return returnValue;
    }

    public void setCancelRequestSent(boolean sent)
    {
        cancelRequestSent = sent;
    }

    public boolean hasComponentAppointments()
    {
        return componentAppointments.size() > 0;
    }

    /**
     *  Represents a telemedicine appointment that a patient cannot join and the reason why.
     * @return One of the TelemedicineCannotJoinReason values
     */
    public  TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Uses the most appropriate available time zone string to resolve and fetch the appropriate time zone
     * object for this appointment
     * @return The appropriate TimeZone object for this appointment
     */
    public TimeZone resolveTimeZone()
    {
        // The first call picks the first available source, the location's zone id, then
        // deptTimeZone, then the department's own zone, then the device default, and caches it, so
        // later changes to those sources are not seen. TimeZone.getTimeZone returns GMT for an id
        // it does not recognize.
        if (resolvedTimeZone == null)
        {
            if (!TextUtil.isNullOrEmpty(location.getTimeZoneId()))
            resolvedTimeZone = TimeZone.getTimeZone(location.getTimeZoneId());
            else if (!TextUtil.isNullOrEmpty(deptTimeZone))
                resolvedTimeZone = TimeZone.getTimeZone(deptTimeZone);
            else if ((getDepartment() != null) && (getDepartment().getTimeZone() != null)) {
                resolvedTimeZone = getDepartment().getTimeZone();
            }
            else {
                resolvedTimeZone = TimeZone.getDefault();
            }
        }
        return resolvedTimeZone;
    }

    /**
     * Returns the hardware test FDI identifier for this appointment
     * @return a String containing the hardware test FDI identifier, or a blank string if none
     */
    public String getHardwareTestFdiId() {return (hasHardwareTestFdiId()) ? hardwareTestFdiId: "";}

    public void setCsn(String csn)
    {
        this.csn = csn;
    }

    public boolean isUnverifiedOnDemandVideoVisit() {
        return unverifiedOnDemandVideoVisit;
    }

    public void setDateTime(Date date) {
        dateTime = date;
    }

    public List getContextualFeatures()
    {
        return contextualFeatures;
    }

    /**
     * Copies into the existing list rather than adopting the argument, then rebuilds
     * contextualFeatures with one CustomFeature per entry, so both lists have the same length
     * after this call. Entries must be FeatureDetails, as the cast in the loop assumes.
     */
    public void setArrivalAdditionalActions(List additionalActions) {
        arrivalAdditionalActions.clear();
        arrivalAdditionalActions.addAll(additionalActions);

        contextualFeatures.clear();
        for (FeatureDetails details : (List<FeatureDetails>) getArrivalAdditionalActions())
        {
            CustomFeature feature = CustomFeature.fromDetails(details, true);
            feature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
            contextualFeatures.add(feature);
        }
    }

    public void setClinicalInfoAvailable(boolean infoAvailable) {
        clinicalInfoAvailable = infoAvailable;
    }

    public boolean isDxrAppointment() {
        return dxrAppointment;
    }

    void parseVisitType(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Elements in the 2014 service namespace carry a structured VisitType that Category
        // parses; in any other namespace the element text alone becomes the name.
        if (parser.getNamespace().equalsIgnoreCase(ServiceResponseParser.getNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service))) {
            visitType.parseFromXml(parser, "VisitType");
        } else {
            visitType.setName(parser.nextText());
        }
    }

    public ArrayList getVideoVisitInvitedGuests() {
        return videoVisitInvitedGuests;
    }

    public boolean hasEVisit()
    {
        return hasEVisit;
    }

	public boolean isUpcomingEd()
	{
		return visitCategory == VisitCategory.UpcomingED;
	}

    public void setHasPdfSnapshot(boolean hasPdfSnapshot)
    {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

	public Date getArrivalDateTime()
	{
		return arrivalDateTime;
	}

	public Provider getProvider()
	{
		// falls back to the first listed provider unless panel appointments are available
		if (provider == null && !FeatureFlags.isServiceAvailable(EpicServicesAvailable2019.PANEL_APPOINTMENTS))
		{
			// The fallback is stored in provider, so later calls skip the list even if providers
			// changes; with an empty list provider stays null and the lookup repeats on the next
			// call.
			provider = (providers.size() > 0) ? (Provider) providers.get(0) : null;
		}
		return provider;
	}

	public void setClinicalNoteAvailable(boolean available)
	{
		clinicalNoteAvailable = available;
	}

	public boolean isOnWaitList()
	{
		return onWaitList;
	}

	public void setAppointmentKey(String appointmentKey)
	{
		this.appointmentKey = appointmentKey;
	}

	public boolean isUserInitiatedArrivalAllowed() {
        return userInitiatedArrivalAllowed;
    }

    public void setDischargeDate(Date date) {
        dischargeDate = date;
    }

	public ArrivalStatus getArrivalStatus()
	{
		return arrivalStatus;
	}

    public List getHistoryQuestionnaires() {
        return historyQuestionnaires;
    }

    /**
     * Copies into the existing list, so the caller's list is not shared with this appointment.
     */
    public void setOrgInfoList(List orgInfoList) {
        this.orgInfoList.clear();
        this.orgInfoList.addAll(orgInfoList);
    }

    public void setNotesOnly(boolean bool)
	{
		notesOnly = bool;
	}

	public void setCancelDirectAllowed(boolean bool) {
        cancelDirectAllowed = bool;
    }

	public VisitMode getVisitMode()
	{
		return visitMode;
	}

	public boolean isExternal()
	{
		// Reads the organizationInfo field, not the head of the org list, and gives false when it
		// is null; both cancel checks use it to skip their security point.
		return organizationInfo != null && organizationInfo.isExternal();
	}

	public boolean canInviteVideoVisitGuests()
	{
		return canInviteVideoVisitGuests;
	}

	public boolean isPaymentWillBeRequired()
	{
		return paymentWillBeRequired;
	}

    public int getProcedureCount()
    {
        // A positive server count wins outright. Otherwise procedures are summed over all cases,
        // and when the running total becomes exactly 1 after a case, primaryProcedureName is taken
        // from that case's first procedure: cases with 1 and 2 procedures return 3 and name the
        // first case's procedure, while a first case with 2 never reaches 1 and leaves the parsed
        // name.
        int returnValue = procedureCount;
        if (returnValue > 0) return returnValue;
        if (!getSurgicalCases().isEmpty()) {
            int procArraySize = 0;
            for (SurgicalCase sc : (List<SurgicalCase>) surgicalCases) {
                List procedures = sc.getProcedures();
                if ( procedures != null ) {
                    procArraySize += procedures.size();
                    if (procArraySize == 1) {
                        primaryProcedureName = ((SurgicalProcedure)procedures.get(0)).getName();
                    }
                }
            }
            return procArraySize;
        }
        return 0;
    }


    public Date getArrivalWindowEnd()
    {
        return arrivalWindowEnd;
    }

	public boolean hasPvg()
	{
		return hasPvg;
	}

	public void setOnWaitList(boolean onlist)
	{
		onWaitList = onlist;
	}

	public void setDeptTimeZone(String zone)
	{
		deptTimeZone = zone;
	}

	public BannerMessage getStatusDisplay()
	{
		// Checked in this order, so an appointment both canceled and marked no-show gets the
		// no-show text; null means no status banner.
		if (isNoShow())
		{
			return new BannerMessage.ResourceText(R.string.wp_appointment_status_noshow);
		}
		if (isCanceled())
		{
			return new BannerMessage.ResourceText(R.string.wp_appointment_status_canceled);
		}
		if (isLeftWithoutSeen())
		{
			return new BannerMessage.ResourceText(R.string.wp_appointment_status_leftwithoutseen);
		}

		return null;
	}

    public String getDisplayName(Context context) {
        // Resolves the visit title against the context; for two or more components getVisitTitle
        // calls back here on each child it names.
        return getVisitTitle().getText(context);
    }

    public void setCancelRequestAllowed(boolean bool) {
        cancelRequestAllowed = bool;
    }

    public boolean shouldHideVisitTime()
    {
        return hideVisitTime;
    }

    public Date getDateTimeWithAmPm() {
        Date ret = dateTime;
        // Only the hour is replaced, in the appointment's own time zone: 09:30 with an AM marker
        // becomes 00:30 and with a PM marker 12:30, minutes kept. The marker is a case-insensitive
        // substring test with AM checked first; without a marker dateTime is returned as is.
        if (hasTimeOfDay()) {
            Calendar cal = Calendar.getInstance(getAppointmentTimeZone());
            cal.setTime(ret);
            if (timeOfDay.toLowerCase().contains("am")) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                ret = cal.getTime();
            } else if (timeOfDay.toLowerCase().contains("pm")) {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                ret = cal.getTime();
            }
        }
        return ret;
    }

    public String getHtmlPatientInstructions()
	{
		return htmlPatientInstructions;
	}

    private void setHtmlPatientInstructions(String instructions)
    {
        htmlPatientInstructions = instructions;
    }

	public boolean canJoinVideoVisit()
	{
		return canJoinVideoVisit;
	}

	public Date getArrivalWindowStart()
	{
		return arrivalWindowStart;
	}

	public boolean hasLocationName()
	{
		return !StringUtils.isNullOrWhiteSpace(getLocationName());
	}

	public boolean isVisitTypeSupported()
	{
		// No department, even after the provider fallback, counts as supported.
		return getDepartment() == null || getDepartment().isVisitTypeSupported();
	}

	public List getQuestionnaires()
	{
		return questionnaires;
	}

	public void setSurgery(boolean bool) {
        surgery = bool;
    }

	public boolean isInfinite()
	{
		return infinite;
	}

	public boolean isResidentialMed()
	{
		return residentialMed;
	}

	public BannerMessage getHospitalVisitTitle()
	{
		return new BannerMessage.ResourceText(R.string.wp_appointment_type_hospital_visit);
	}

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Unlike resolveTimeZone this ignores the location zone, is not cached, and reads the
     * department field directly without the provider fallback; with a department but no
     * deptTimeZone it returns whatever the department reports.
     */
    public TimeZone getDepartmentTimeZone() {
        if (TextUtil.isNullOrEmpty(deptTimeZone)) {
            if (department == null) {
                return TimeZone.getDefault();
            }

            return department.getTimeZone();
        }

        return TimeZone.getTimeZone(deptTimeZone);
    }

    public boolean isHovPreadmission()
	{
		return hovPreadmission;
	}

	public AvsType getAvsType()
	{
		return avsType;
	}

	/**
	 * Organization ids are compared only when both sides have non-blank ones, and a mismatch there
	 * is final. Then csn decides if both sides have one; otherwise the appointment keys decide if
	 * both have one; otherwise the two are equal only when both keys are null. This side reads the
	 * organizationInfo field, while the other side's id comes from getOrganizationInfo, the head
	 * of its org list.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) {
			return false;
		}
		if (o instanceof Appointment) {
			String appt1_csn = ((Appointment)o).getCsn();
			String appt1_key = ((Appointment)o).getAppointmentKey();

			String appt1_orgguid = null;
			if (((Appointment)o).getOrganizationInfo() != null) {
				appt1_orgguid = ((Appointment)o).getOrganizationInfo().getOrganizationID();
			}

			if(organizationInfo != null && organizationInfo.getOrganizationID() != null &&
							!StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationID()) &&
							!StringUtils.isNullOrWhiteSpace(appt1_orgguid)) {
				if(!organizationInfo.getOrganizationID().equals(appt1_orgguid)){
					return false;
				}
			}

			if (appt1_csn != null && csn != null)
			{
				return appt1_csn.equals(csn);
			}
			else if (appt1_key != null && appointmentKey != null)
			{
				return appt1_key.equals(appointmentKey);
			}
			else
			{
				return appt1_key == null && appointmentKey == null;
			}
		} else {
			return false;
		}
	}

    /**
     * Uses csn only, as equals does first: 31 plus the csn's hash, or 31 when the csn is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((csn == null) ? 0 : csn.hashCode());
        return result;
    }

	public boolean hasWaitingRoomFdiId()
	{
		return !StringUtils.isNullOrWhiteSpace(waitingRoomFdiId);
	}

    /**
     * Returns the waiting room FDI identifier for this appointment
     * @return a String containing the waiting room FDI identifier, or a blank string if none
     */
	public String getWaitingRoomFdiId() { return hasWaitingRoomFdiId() ? waitingRoomFdiId : "";}

    /**
     * Returns the department's check-in progress value
     * @return the department's value, or 100 when there is no provider or department
     */
    public int getCheckInProgress() {
        return (getProvider() != null && getDepartment() != null) ? getDepartment().getCheckInProgress() : 100;
    }

    /**
     * Only these three categories; PastED, UpcomingED and the surgery categories do not count as
     * admissions here.
     */
    public boolean isAdmissionCategory(){
        return visitCategory == VisitCategory.UpcomingAdmission
                || visitCategory == VisitCategory.UpcomingLD
                || visitCategory == VisitCategory.PastAdmission;
    }

    public Boolean getCanDisplayDuration()
    {
        return canDisplayDuration;
    }

    public boolean isSurgeryVisit()
    {
        // An Unknown category falls back to the parsed surgery flag; any known category decides
        // alone, so PastSurgery returns false here.
        return visitCategory == VisitCategory.Unknown ? surgery: visitCategory == VisitCategory.UpcomingSurgery;
    }

    /**
     * With components, the status is aggregated over those that AppointmentDisplayManager includes
     * in e-check-in, each asked recursively: Completed plus InProgress gives InProgress, Completed
     * plus NotStarted gives NotStarted, and Completed plus NotOffered gives Unknown because
     * neither flag is set. Components present but none included give Unknown, and this
     * appointment's own eCheckInStatus is then ignored.
     */
    public ECheckInStatus getEcheckInStatus() {
        if (hasComponentAppointments())
        {
            final List componentAppointments = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate()
                    {
                        @Override
                        public boolean apply(Object item)
                        {
                            return AppointmentDisplayManager.isIncludedInECheckIn((Appointment) item);
                        }
                    });

            if(componentAppointments != null && componentAppointments.size() !=0) {
                // Completed only if every component is completed; otherwise in progress wins over not started
                boolean all = true;
                boolean inprogress = false;
                boolean notstarted = false;
                for (Appointment appt : (List<Appointment>) componentAppointments) {
                    ECheckInStatus currentAppointmentStatus = appt.getEcheckInStatus();
                    switch (currentAppointmentStatus) {
                        case InProgress:
                            all = false;
                            inprogress = true;
                            break;
                        case NotStarted:
                            all = false;
                            notstarted = true;
                            break;
                        case Completed:
                            break;
                        default:
                            all = false;
                    }
                }
                ECheckInStatus echeckStatus = ECheckInStatus.Unknown;
                if (all) {
                    echeckStatus = ECheckInStatus.Completed;
                } else if (inprogress) {
                    echeckStatus = ECheckInStatus.InProgress;
                } else if (notstarted) {
                    echeckStatus = ECheckInStatus.NotStarted;
                }
                return echeckStatus;
            }
            return ECheckInStatus.Unknown;
        } else {
            return eCheckInStatus;
        }
    }

	public List getOrgInfoList() {
		//add the core organization if there is no list
		if (orgInfoList.size() == 0) {
			if(organizationInfo == null){
				organizationInfo =  new OrganizationInfo();
			}
			// This mutates the list, so after the first call getOrganizationInfo finds a head, and
			// a later writeToParcel writes the list with it.
			orgInfoList.add(organizationInfo);
		}
		return orgInfoList;
	}

    public void setNoShow(boolean isNoShow)
    {
        noShow = isNoShow;
    }

    public boolean isLeftWithoutSeen()
    {
        return leftWithoutSeen;
    }

    public void setPatientNextStepInstructions(String nextSteps) {
        patientNextStepInstructions = nextSteps;
    }

    public boolean hasExternalAdmissionsSecurity()
    {
        return hasExternalAdmissionsSecurity;
    }

    public boolean canCheckIn(){
        return (getDepartment()==null)?true:getDepartment().canCheckIn();
    }

    public OrganizationInfo getOrganizationInfo() {
        // Goes through getOrgInfoList, which seeds the list with organizationInfo when empty, and
        // returns the list's head.
        return (getOrgInfoList().size()>0)? (OrganizationInfo) orgInfoList.get(0) : new OrganizationInfo();
    }

    public void setExternalApptDetailsSecurity(boolean hasSecurity)
    {
        hasExternalApptDetailsSecurity = hasSecurity;
    }

    public List getECheckInSteps() {
        return eCheckInSteps;
    }

    public ArrivalAllowedStatus getArrivalAllowedStatus() {
        // Maps a null field to UNKNOWN, so callers and the parceled value never see null.
        return GenericUtils.valueOrDefault(arrivalAllowedStatus, ArrivalAllowedStatus.UNKNOWN);
    }

    public void setNotViewed(boolean notViewed)
    {
        this.notViewed = notViewed;
    }

    public boolean canCancelDirect() {
        // External appointments skip the security check; others need the APPTDIRCANCEL security
        // point on the current person, and then the server's cancelDirectAllowed flag decides.
        if (!isExternal() && !MyChartPerson.hasSecurityPoint("APPTDIRCANCEL", FeatureFlags.getCurrentPerson())) {
            return false;
        }
        return cancelDirectAllowed;
    }

    public List getSurgicalCases()
    {
        // Replaces a null list with an empty one kept in the field, so callers can iterate without
        // a null check.
        if (surgicalCases == null)
        {
            surgicalCases = new ArrayList();
        }
        return surgicalCases;
    }


    /**
     * Only upcoming admissions with surgical cases use case descriptions: non-empty ones are
     * joined by newlines, so "A", null, "B" gives "A\nB". When every description is empty the join
     * yields "", which is still returned in place of the instructions; all other cases return
     * patientInstructions.
     */
    public String getSurgeryDescription() {
        if(visitCategory == VisitCategory.UpcomingAdmission) {
            String surgeryDescription = null;
            final String lineBreak = "\n";
            if ((surgicalCases!= null) && (surgicalCases.size() > 0)) {
                List strings = new ArrayList();
                for (SurgicalCase sc : (List<SurgicalCase>) surgicalCases) {
                    String desc = sc.getDescription();
                    if (!TextUtil.isNullOrEmpty(desc)) {
                        strings.add(desc);
                    }
                }
                surgeryDescription = TextUtils.join(lineBreak, strings);
            }
            if (surgeryDescription != null) {
                return surgeryDescription;
            }
        }
        return patientInstructions;
    }

    public boolean isTelemedicine()
    {
        return telemedicine;
    }

    public boolean canCancelRequest() {
        // External appointments skip the security check; others need the APPTCANCEL security point
        // on the current person, and then the server's cancelRequestAllowed flag decides.
        if (!isExternal() && !MyChartPerson.hasSecurityPoint("APPTCANCEL", FeatureFlags.getCurrentPerson())) {
            return false;
        }
        return cancelRequestAllowed;
    }

	public boolean hasExternalApptDetailsSecurity()
	{
		return hasExternalApptDetailsSecurity;
	}

	public EVisit getEVisit()
	{
		return eVisit;
	}

    public boolean isNoShow()
    {
        return noShow;
    }

    public String getPatientNextStepInstructions() {
        return patientNextStepInstructions;
    }

    public List getAllAdditionalActions(){
        // With components, collects this appointment's actions plus each component's, recursively,
        // into a new list with duplicates by string equality removed; without components it
        // returns the live field, so a caller's changes reach it.
        if(hasComponentAppointments()){
            List allActions = new ArrayList(additionalActions);
            List<Appointment> componentAppointments = getComponentAppointments();
            for(Appointment current: componentAppointments){
                allActions.addAll(current.getAllAdditionalActions());
            }
            return ListUtil.removeDuplicates(allActions, new ListUtil.IDuplicateDetector<String>()
            {
                @Override
                public boolean isDuplicate(String value1, String value2)
                {
                    return value1.equals(value2);
                }
            });
        } else {
            return additionalActions;
        }
    }

    public void setReferenceId(String id) {
        referenceId = id;
    }

    public void setShowOnlyArrivalTime(boolean show)
    {
        showOnlyArrivalTime = show;
    }

    public String getEarlyArrivalReason()
    {
        return earlyArrivalReason;
    }

    public void setHasExternalVisitSummarySecurity(boolean hasSecurity)
    {
        hasExternalVisitSummarySecurity = hasSecurity;
    }

    public boolean hasExternalVisitSummarySecurity()
    {
        return hasExternalVisitSummarySecurity;
    }

    public boolean isCancelRequestSent() {
        return cancelRequestSent;
    }

    public Department getDepartment()
    {
        // Falls back to the provider's department, which can itself trigger getProvider's
        // fallback; a found value is cached in the field, and a null result is looked up again on
        // the next call.
        if (department == null && !FeatureFlags.isServiceAvailable(EpicServicesAvailable2019.PANEL_APPOINTMENTS))
        {
            Provider provider = getProvider();
            department = provider == null ? null : provider.getDepartment();
        }
        return department;
    }

    public List getComponentAppointments()
    {
        return componentAppointments;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes fields in the exact order the Parcel constructor reads them; contextualFeatures
        // and the cached time zone are left out and rebuilt or re-resolved on the other side. Raw
        // fields are written, so a fallback provider or department is included only if a getter
        // has already filled it.
        out.writeTypedList(componentAppointments);

        out.writeString(appointmentKey);
        out.writeString(csn);
        out.writeParcelable(visitType, flags);
        out.writeString(legacyValue);
        out.writeParcelable(provider, flags);
        out.writeParcelable(department, flags);
        out.writeTypedList(historyQuestionnaires);
        out.writeTypedList(questionnaires);
        out.writeStringList(feedbackQuestionnaireLinks);
        out.writeTypedList(eCheckInSteps);
        // The constant's name is stored, not a number; "" stands for null and reads back as null.
        out.writeString(confirmStatus == null ? "" : confirmStatus.name());
        out.writeString(patientInstructions);
        out.writeString(htmlPatientInstructions);
        out.writeString(timeOfDay);
        // index 5 is an unused slot
        out.writeBooleanArray(new boolean[]{timeNull, cancelRequestAllowed, cancelDirectAllowed, cancelRequestSent, surgery, false,
            clinicalInfoAvailable, telemedicine, canJoinVideoVisit, timeTbd, canAddToWaitlist, hasPdfSnapshot,
            canDisplayDuration, onWaitList, additionalStepsRequired, canReschedule, editable, hasPvg, inHomeVisit, onDemand,
            notViewed, canceled, noShow, leftWithoutSeen, hasMoAvs, dxrAppointment, clinicalNoteAvailable, hasEVisit,
            showOnlyArrivalTime, userInitiatedArrivalAllowed, hasNotificationBeenSent, hovPreadmission, hideVisitTime,
            infinite, inProgress, notesOnly, residentialMed, hasMoPvd, hasExternalApptDetailsSecurity,
            hasExternalVisitSummarySecurity, hasExternalAdmissionsSecurity, unverifiedOnDemandVideoVisit,
            eCheckInWillBeRequired, paymentWillBeRequired, canInviteVideoVisitGuests});
        // -1 stands for a null date here and for the four arrival and queue times below; the
        // reader keeps only positive values.
        out.writeLong(dateTime == null ? -1 : dateTime.getTime());
        out.writeLong(dischargeDate == null ? -1 : dischargeDate.getTime());
        out.writeParcelable(copay, flags);
        out.writeString(deptTimeZone);
        out.writeTypedList(providers);
        out.writeParcelable(waitListEntry, flags);
        // The raw field is written, not the value aggregated from components by getEcheckInStatus.
        out.writeInt(eCheckInStatus.getValue());
        out.writeLong(arrivalDateTime == null ? -1 : arrivalDateTime.getTime());
        out.writeLong(arrivalWindowStart == null ? -1 : arrivalWindowStart.getTime());
        out.writeLong(arrivalWindowEnd == null ? -1 : arrivalWindowEnd.getTime());
        out.writeLong(queueJoinTime == null ? -1 : queueJoinTime.getTime());

        // Length first, then the bytes, matching the reader's array allocation; a null barcode is
        // written as an empty array.
        out.writeInt(barcode == null ? 0 : barcode.length);
        out.writeByteArray(barcode == null ? new byte[]{} : barcode);
        out.writeInt(duration);
        out.writeString(earlyArrivalReason);
        out.writeString(barcodeKey);
        out.writeInt(cannotJoinReason.getValue());
        out.writeInt(vendorId);
        out.writeString(fdiId);
        out.writeString(waitingRoomFdiId);
        out.writeString(hardwareTestFdiId);
        out.writeInt(earlyStartDuration);
        out.writeParcelable(organizationInfo, flags);
        out.writeTypedList(orgInfoList);
        out.writeString(referenceId);
        // A null mode is written as 0, which reads back as Unknown.
        out.writeInt(visitMode != null ? visitMode.getValue() : 0);
        out.writeInt(visitCategory.getValue());
        out.writeParcelable(location, flags);
        out.writeInt(avsType.getValue());
	    out.writeParcelable(eVisit, flags);
	    out.writeString(patientNextStepInstructions);
        // Only the arrival actions are written; the reader rebuilds contextualFeatures from them
        // through setArrivalAdditionalActions.
        out.writeTypedList(arrivalAdditionalActions);
        out.writeInt(selfArrivalMechanism);
        out.writeParcelable(justScheduledDetails, flags);
        out.writeInt(numberOfAvailableAppointments);
        out.writeString(appointmentName);
        out.writeString(ticketId);
        out.writeString(encryptedLvvId);
        out.writeTypedList(surgicalCases);
        out.writeInt(procedureCount);
        out.writeString(primaryProcedureName);
        out.writeInt(arrivalStatus.getValue());
        // Goes through the getter, so a null status is stored as UNKNOWN's 0 and reads back as
        // UNKNOWN.
        out.writeInt(getArrivalAllowedStatus().getValue());
        out.writeStringList(additionalActions);
        out.writeStringList(videoVisitInvitedGuests);
    }

	public int getEarlyStartDuration()
	{
		return earlyStartDuration;
	}

	public boolean isNotesOnly()
    {
        return notesOnly;
    }

    public boolean hasTimeOfDay() {
        // Whitespace-only text counts as absent; getDateTimeWithAmPm adjusts the hour only when
        // this is true.
        return !StringUtils.isNullOrWhiteSpace(timeOfDay);
    }

    public void setUserInitiatedArrivalAllowed(boolean allowed) {
        userInitiatedArrivalAllowed = allowed;
    }

    public boolean isCanceled()
	{
		return canceled;
	}

    /**
     * With components, returns the name of the first component that has a non-blank one, searching
     * recursively, and never looks at this appointment's own department or provider. Otherwise the
     * department's name wins over the provider's, blank names are skipped, and null means neither
     * has one.
     */
    public String getLocationName()
    {
        if (hasComponentAppointments())
        {
            for (Appointment appointment : (List<Appointment>) getComponentAppointments())
            {
                if (appointment.hasLocationName())
                {
                    return appointment.getLocationName();
                }
            }
            return null;
        }
        Department department = getDepartment();
        Provider provider = getProvider();
        if (department != null && !StringUtils.isNullOrWhiteSpace(department.getLocationName()))
        {
            return department.getLocationName();
        }
        if (provider != null && !StringUtils.isNullOrWhiteSpace(provider.getLocationName()))
        {
            return provider.getLocationName();
        }
        return null;
    }

    public String getAppointmentName() {
        return appointmentName;
    }

    public boolean isOnDemand()
	{
		return onDemand;
    }

    public void setTimeOfDay(String timeofday) {
        timeOfDay = timeofday;
    }

    public boolean canReschedule()
    {
        return canReschedule;
    }
    /**
     * The category decides first: UpcomingLD gets a fixed title, upcoming admissions a stay,
     * hospital or procedure title, past admissions a stay or hospital title, and every other
     * category falls through to the visit type name.
     */
    public BannerMessage getVisitTitle()
    {
        switch (getVisitCategory())
        {
            case UpcomingLD:
                return new BannerMessage.ResourceText(R.string.wp_appointment_type_upcoming_delivery);
            case UpcomingAdmission:
                if (isResidentialMed())
                {
                    return new BannerMessage.ResourceText(R.string.wp_appointment_type_stay);
                }
                else if ((getProcedureCount() == 0))
                {
                    return getHospitalVisitTitle();
                }
                else  if (getProcedureCount() == 1)
                {
                    return StringUtils.isNullOrWhiteSpace(primaryProcedureName) ? getHospitalVisitTitle() : new BannerMessage.PlainText(primaryProcedureName);
                }
                return new BannerMessage.ResourceText(R.string.wp_appointment_type_upcoming_procedures);
            case PastAdmission:
                if(isResidentialMed())
                {
                    return new BannerMessage.ResourceText(R.string.wp_appointment_type_stay);
                }
                return getHospitalVisitTitle();

            default:
                // A blank visit type name leads to component-based titles: one component lends its
                // own title, two give a title joining both display names, and more give the first
                // name plus the number of others, so 4 components pass the first name and 3.
                if(StringUtils.isNullOrWhiteSpace(visitType.getName()))
                {
                    final int componentCount = getComponentAppointments().size();
                    if (hasComponentAppointments() && componentCount > 0)
                    {
                        if (componentCount == 1)
                        {
                            return ((Appointment) getComponentAppointments().get(0)).getVisitTitle();
                        }
                        else
                        {
                            // The text is built from a context later, so component display names
                            // are resolved only when build is called.
                            return new BannerMessage.DynamicText(new BannerMessage.DynamicText.TextBuilder()
                            {
                                @Override
                                public String build(Context context)
                                {
                                    String firstTitle = ((Appointment) getComponentAppointments().get(0)).getDisplayName(context);
                                    if (componentCount == 2)
                                    {
                                        return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments,
                                                firstTitle,
                                                ((Appointment) getComponentAppointments().get(1)).getDisplayName(context));
                                    }
                                    return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments,
                                            firstTitle,
                                            Integer.toString(componentCount - 1));
                                }
                            });
                        }
                    }
                    else
                    {
                        return new BannerMessage.ResourceText(R.string.wp_appointment_visit_default_name);
                    }
                }
                // An e-visit is titled with the custom e-visit string and its reason for visit,
                // which is read now and captured for the later build.
                if(hasEVisit())
                {
                    final String displayTitle = getEVisit().getReasonForVisit();
                    return new BannerMessage.DynamicText(new BannerMessage.DynamicText.TextBuilder()
                    {
                        @Override
                        public String build(Context context)
                        {
                            return context.getString(R.string.wp_evisit_visit_type_display,
                                    CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE),
                                    displayTitle);
                        }
                    });
                }
                return new BannerMessage.PlainText(visitType.getName());
        }
    }

    public AppointmentLocation getLocation()
    {
	    return location;
    }

	public boolean isVirtualVisit() {
		// getAppointmentTimeZone uses the device zone for every visit this returns true for.
		return isTelemedicine() ||
				inHomeVisit;
	}

    public Date getQueueJoinTime()
    {
        return queueJoinTime;
    }

    /**
     * RGB_565 with scaling off decodes the barcode at its stored pixel size. No barcode, or an
     * empty array as after unparceling an appointment without one, gives null.
     */
    public Bitmap getBarcodeBitmap()
    {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config. RGB_565;

        // don't dither the image before scaling
        bfo.inDither = false;

        bfo.inScaled = false;

        return barcode == null ? null : BitmapFactory.decodeByteArray(barcode, 0, barcode.length, bfo);
    }

    public boolean canAddToWaitlist() {
        return canAddToWaitlist;
    }

    public boolean isArrivalTimeShown()
    {
        // All four must hold: the server asked for the arrival time only, one was parsed, and the
        // time is neither TBD nor null.
        return showOnlyArrivalTime && arrivalDateTime != null && !timeTbd && !timeNull;
    }

    public void setLeftWithoutSeen(boolean isLeftWithoutSeen)
    {
        leftWithoutSeen = isLeftWithoutSeen;
    }

    public boolean isInProgress()
    {
        return inProgress;
    }

    public void setPatientInstructions(String instructions) {
        patientInstructions = instructions;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public Date getDischargeDate()
    {
        return dischargeDate;
    }

    public Integer getDuration()
    {
        // Autoboxes the int, so it is never null; 0 when the duration text failed to parse or
        // never appeared.
        return duration;
    }

    public int getNumberOfAvailableAppointments() {
        return numberOfAvailableAppointments;
    }

    public void setExternalAdmissionsSecurity(boolean hasSecurity)
    {
        hasExternalAdmissionsSecurity = hasSecurity;
    }


    public String getBarcodeKey() {
        return barcodeKey;
    }

    public boolean isEcheckInWillBeRequired()
    {
        return eCheckInWillBeRequired;
    }

    public void setTimeNull(boolean bool) {
        timeNull = bool;
    }

    public void setCanceled(boolean bool)
    {
        canceled = bool;
    }

    public boolean isAlwaysShownVisit()
    {
        // No department, even after the provider fallback, counts as always shown.
        return getDepartment() == null || getDepartment().isAlwaysShownVisit();
    }

    /** The appointment's id for loading and arrival: its contact serial number (CSN). */
    public String getId() {
        return csn;
    }

    /** The id used when there is no CSN: the appointment key (DAT). */
    public String getSecondaryId() {
        return appointmentKey;
    }

    /** The organization of the appointment: the head of its org list. */
    public OrganizationInfo getOrganization() {
        return getOrganizationInfo();
    }

    /** Makes the organization the appointment's own, also as the head of its org list. */
    public void setOrganization(OrganizationInfo organization) {
        organizationInfo = organization;
        if (orgInfoList.isEmpty()) {
            orgInfoList.add(organization);
        } else {
            orgInfoList.set(0, organization);
        }
    }

    /** Past by its category, or by a date and time already gone. */
    public boolean isInPast() {
        switch (visitCategory) {
            case PastAppointment:
            case PastAdmission:
            case PastED:
            case PastSurgery:
                return true;
            default:
                // An UpcomingAppointment whose dateTime has passed counts as past, a PastSurgery
                // counts as past whatever its date, and a null date in a non-past category is not
                // past.
                return dateTime != null && dateTime.before(new Date());
        }
    }

    /** A telemedicine visit, or one held by video. */
    public boolean isVideoVisit() {
        return isTelemedicine() || visitMode == VisitMode.Video;
    }

    /** A video visit that the server says can be joined now. */
    public boolean canStartVideoVisit() {
        return isVideoVisit() && canJoinVideoVisit();
    }

    /** Arrival can be detected or reported for this appointment while it is still to come. */
    public boolean isArrivalMonitoringAvailable() {
        if (isCanceled() || isInPast()) {
            return false;
        }
        // Canceled or past appointments never qualify; otherwise any one route enables it:
        // location-based arrival allowed, a non-zero self-arrival mechanism, or user-initiated
        // arrival.
        return getArrivalAllowedStatus() == ArrivalAllowedStatus.YES || selfArrivalMechanism != 0 || userInitiatedArrivalAllowed;
    }

    public boolean isArrived() {
        // Any status other than DEFAULT, such as SIGNEDIN or EDARRIVED, counts as arrived; unknown
        // or unparseable codes become DEFAULT and so count as not arrived.
        return getArrivalStatus() != ArrivalStatus.DEFAULT;
    }

    /** There is a phone number to call to cancel: the department's. */
    public boolean canCallToCancel() {
        Department department = getDepartment();
        // Uses getDepartment, so the provider's department is used when none was parsed and the
        // panel-appointments service is off.
        return department != null && !StringUtils.isNullOrWhiteSpace(department.getPhone());
    }
}
