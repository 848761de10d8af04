/*
 * Backs an appointment details screen. It loads one appointment through AppointmentService, adds
 * the just-scheduled details, wait list entry, organization and feature images to it, and builds
 * an ordered list of section view models through DetailsSectionManager. The sections, the video
 * button and the banner report user actions through the listener interfaces. This class re-emits
 * each action as a one-shot event or a change observable for the view to act on. Callers set the
 * starting state with initialize before refresh, because refresh falls back to that state until a
 * load succeeds. Every load first clears the shared state with resetState, so the appointment
 * field and the sections are empty while a request is in flight.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.custominterfaces.AppointmentRefreshCallback;
import epic.mychart.android.library.customobjects.BannerMessage;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.AppNavigator;
import epic.mychart.android.library.utilities.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener methods below mostly forward a section callback to a matching observable. The view
 * subscribes to the observables and performs the navigation or dialog itself.
 */
public class AppointmentDetailsViewModel extends ViewModel implements AppointmentActionsViewModel.AppointmentEventListenerItem, TimeAndWaitListViewModel.TimeAndWaitListListener, FeatureActionsViewModel.FeatureActionListener, MapViewModel.MapActionListener, WaitListOfferSectionViewModel.WaitListActionListener, WaitListEntrySectionViewModel.WaitListEntryListener, OrganizationSectionViewModel.OrganizationActionListener, ScheduleSectionViewModel.ScheduleActionListener, BannerViewModel.BannerActionListener
{

    /**
     * The loaded appointment, or null. It is null before the first successful load, while any load
     * is running (resetState clears it) and after a failed load or a reply that has neither an id
     * nor a secondary id.
     */
    @Nullable
    private Appointment appointment;
    /**
     * The values stored by initialize in this field and the next five are used by refresh only
     * while no appointment is loaded. Once one loads, refresh reads the id, wait list entry and
     * organization from the appointment instead.
     */
    @Nullable
    private String appointmentId;
    private boolean forceReload;
    @Nullable
    private OrganizationInfo organizationInfo;
    @Nullable
    private JustScheduledDetails scheduledDetails;
    @Nullable
    private WaitListEntry waitListEntry;
    /**
     * Set once the arrival prompt has been emitted, so the prompt is not repeated on reloads. It
     * is cleared only when a load asks for an appointment id different from the currently loaded
     * one.
     */
    private boolean prompted;
    private boolean locationMonitoring;
    /**
     * Guards starting the arrival activity. It is set to true just before the activity starts, so
     * a view model starts it at most once, even across reloads.
     */
    private boolean arrivalLaunched;

    public final DetailsSectionManager sectionManager = new DetailsSectionManager();

    public final StartVideoButtonViewModel videoButtonViewModel = new StartVideoButtonViewModel();

    /**
     * True while the details request is in flight. It is set back to false on both success and
     * failure, and by resetState.
     */
    public final PEChangeObservable<Boolean> loadingObservable = new PEChangeObservable<>(Boolean.FALSE);
    /**
     * True only after a successful load of a video visit that is neither canceled nor in the past.
     * Otherwise it stays at the false set by resetState.
     */
    public final PEChangeObservable<Boolean> checkInObservable = new PEChangeObservable<>(false);
    public final PEEventObservable telemedicineEvent = new PEEventObservable();
    public final PEEventObservable refreshEvent = new PEEventObservable();
    public final PEEventInfoObservable<OrganizationInfo> organizationInfoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<JustScheduledDetails> justScheduledEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalEvent = new PEEventInfoObservable<>();
    /**
     * Carries a callback rather than data. Whoever handles the event calls onRefresh to update the
     * GET_READY section once the appointment and the sections exist.
     */
    public final PEEventInfoObservable<AppointmentRefreshCallback> sectionsRefreshEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<CustomFeatureEntry> featureActionEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<CustomFeatureEntry> featureAddEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<LocationEntry> mapEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> appointmentSelectedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> titleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<TitleSubtitlePair> nameEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<ErrorResponse> offerErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListOfferEvents.OfferResponse> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventObservable reloadEvent = new PEEventObservable();
    public final PEEventInfoObservable<ErrorResponse> responseErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ErrorResponse> dialogEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListEntryEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListOfferEvent = new PEEventInfoObservable<>();

    public final PEEventObservable cancelEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> directCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> requestCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noteEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> videoEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ErrorResponse> saveEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> scheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> editEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> contactEvent = new PEEventInfoObservable<>();

    /**
     * The formatted external-action banner. Null means no banner is shown, and every load clears
     * it through resetState.
     */
    public final PEChangeObservable<BannerMessage.FormattedMessage> bannerMessageObservable = new PEChangeObservable<>(null);

    public final PEEventObservable bannerDismissEvent = new PEEventObservable();
    public final PEEventInfoObservable<BannerMessage> externalActionEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<OrganizationSelection> organizationEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> changeEvent = new PEEventInfoObservable<>();
    public final PEEventObservable dismissEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> telemedicineJoinEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> arrivalMonitorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> rescheduleNoticeEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> pendingEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> reviewEvent = new PEEventInfoObservable<>();

    public AppointmentDetailsViewModel()
    {
        // Sections created by the manager report back to this view model
        sectionManager.owner = this;
    }

    /**
     * The appointment argument is ignored. Observers receive only the error response.
     */
    @Override
    public void onSaveError(ErrorResponse response, Appointment appointment) {
        saveEvent.emit(response);
    }

    @Override
    public void onECheckInFromSection(Appointment appointment) {
        checkInEvent.emit(appointment);
    }

    @Override
    public void onAppointmentSelected(Appointment appointment) {
        appointmentSelectedEvent.emit(appointment);
    }

    /**
     * Wraps the two arguments into one LocationEntry, because the event carries a single value.
     */
    @Override
    public void onShowMap(String name, LatLng coordinates) {
        mapEvent.emit(new LocationEntry(name, coordinates));
    }

    @Override
    public void onWaitListOffer(WaitListEntry entry) {
        waitListOfferEvent.emit(entry);
    }

    @Override
    public void onWaitListEntry(WaitListEntry entry) {
        waitListEntryEvent.emit(entry);
    }

    @Override
    public void onShowErrorDialog(ErrorResponse response) {
        dialogEvent.emit(response);
    }

    @Override
    public void onError(ErrorResponse response) {
        responseErrorEvent.emit(response);
    }

    @Override
    public void onReload() {
        reloadEvent.emit();
    }

    @Override
    public void onOrganizationSelected(String name, OrganizationInfo info) {
        organizationEvent.emit(new OrganizationSelection(name, info));
    }

    @Override
    public void onChange(Appointment appointment) {
        changeEvent.emit(appointment);
    }

    @Override
    public void onBannerDismissed() {
        bannerDismissEvent.emit();
    }

    @Override
    public void onBannerAction(BannerMessage bannerMessage) {
        externalActionEvent.emit(bannerMessage);
    }

    @Override
    public void onDismiss() {
        dismissEvent.emit();
    }

    /**
     * Chooses one action in priority order: join the telemedicine visit if possible, otherwise
     * check in a linked component, otherwise contact. Example: components A (check-in completed),
     * B (check-in available, not completed) and C. A is skipped, B is emitted, and the loop stops
     * before C. If no component qualifies, nothing is emitted at all.
     */
    @Override
    public void onPrimaryAction(Appointment appointment) {
        if (TelemedicineJoinHelper.canJoin(appointment))
        {
            telemedicineJoinEvent.emit(appointment);
        }
        else if (AppointmentDisplayManager.hasLinkedAppointments(appointment))
        {
            // Check in for the first linked appointment that still needs it
            for (Appointment entry : (List<Appointment>) appointment.getComponentAppointments())
            {
                if (AppointmentDisplayManager.isECheckInAvailable(entry) && entry.getEcheckInStatus() != Appointment.ECheckInStatus.Completed)
                {
                    checkInEvent.emit(entry);
                    break;
                }
            }
        }
        else
        {
            contactEvent.emit(appointment);
        }
    }

    @Override
    public void onVideoVisit(Appointment appointment) {
        videoEvent.emit(appointment);
    }

    @Override
    public void onOpenLink(String messageUrl) {
        // Forwards the link through titleEvent, so observers of that event receive a URL string.
        titleEvent.emit(messageUrl);
    }

    @Override
    public void onReview(Appointment appointment) {
        reviewEvent.emit(appointment);
    }

    @Override
    public void onECheckInFromBanner(Appointment appointment) {
        checkInEvent.emit(appointment);
    }

    @Override
    public void onPending(Appointment appointment) {
        pendingEvent.emit(appointment);
    }

    @Override
    public void onDirectCancel(Appointment appointment) {
        directCancelEvent.emit(appointment);
    }

    @Override
    public void onRequestCancel(Appointment appointment) {
        requestCancelEvent.emit(appointment);
    }

    @Override
    public void onCallToCancel(Appointment appointment) {
        callCancelEvent.emit(appointment);
    }

    @Override
    public void onCancelUnavailable(Appointment appointment) {
        noCancelEvent.emit(appointment);
    }

    /**
     * Emits without the appointment. The per-type cancel events are reached through
     * handleChangeAppointment and dispatchCancellation instead.
     */
    @Override
    public void onCancel(Appointment appointment) {
        cancelEvent.emit();
    }

    @Override
    public void onReschedule(Appointment appointment) {
        rescheduleEvent.emit(appointment);
    }

    @Override
    public void onRescheduleNotice(Appointment appointment) {
        rescheduleNoticeEvent.emit(appointment);
    }

    @Override
    public void onEdit(Appointment appointment) {
        editEvent.emit(appointment);
    }

    @Override
    public void onSchedule(Appointment appointment) {
        scheduleEvent.emit(appointment);
    }

    /**
     * Shares CustomFeatureEntry with onFeatureAction, but the two go out on separate events so the
     * view can tell adding a feature apart from acting on one.
     */
    @Override
    public void onAddFeature(CustomFeature customFeature, List list) {
        featureAddEvent.emit(new CustomFeatureEntry(customFeature, list));
    }

    @Override
    public void onContact(Appointment appointment) {
        contactEvent.emit(appointment);
    }

    @Override
    public void onECheckIn(Appointment appointment) {
        checkInEvent.emit(appointment);
    }

    @Override
    public void onFeatureAction(CustomFeature customFeature, List list) {
        featureActionEvent.emit(new CustomFeatureEntry(customFeature, list));
    }

    @Override
    public void onNote(Appointment appointment) {
        noteEvent.emit(appointment);
    }

    @Override
    public void onShowName(String title, String subtitle) {
        // TitleSubtitlePair takes the subtitle first, so the arguments are passed in the
        // constructor's order, not this method's order.
        nameEvent.emit(new TitleSubtitlePair(subtitle, title));
    }

    /**
     * Event payload for nameEvent. It holds the already split title and subtitle strings.
     */
    public static class TitleSubtitlePair
    {
        public final String subtitle;
        public final String title;

        TitleSubtitlePair(String subtitle, String title)
        {
            this.subtitle = subtitle;
            this.title = title;
        }
    }

    /**
     * Event payload for mapEvent. It pairs the place name reported by onShowMap, held here as
     * address, with its coordinates.
     */
    public static class LocationEntry
    {
        public final String address;
        public final LatLng latLng;

        LocationEntry(String address, LatLng latLng)
        {
            this.address = address;
            this.latLng = latLng;
        }
    }

    /**
     * Event payload for featureActionEvent and featureAddEvent. It holds the feature and the
     * untyped list passed in by the section.
     */
    public static class CustomFeatureEntry
    {
        public final CustomFeature feature;
        public final List features;

        CustomFeatureEntry(CustomFeature feature, List features)
        {
            this.feature = feature;
            this.features = features;
        }
    }

    /**
     * Event payload for organizationEvent. It holds the display name next to the organization
     * info.
     */
    public static class OrganizationSelection
    {
        public final String organizationName;
        public final OrganizationInfo organizationInfo;

        OrganizationSelection(String organizationName, OrganizationInfo organizationInfo)
        {
            this.organizationName = organizationName;
            this.organizationInfo = organizationInfo;
        }
    }

    /**
     * Stores the starting values only and starts no request. The first refresh uses them to load.
     */
    public void initialize(String appointmentId, boolean forceReload, OrganizationInfo organizationInfo, WaitListEntry waitListEntry, JustScheduledDetails scheduledDetails, boolean locationMonitoring, boolean arrivalLaunched)
    {
        this.appointmentId = appointmentId;
        this.forceReload = forceReload;
        this.organizationInfo = organizationInfo;
        this.scheduledDetails = scheduledDetails;
        this.waitListEntry = waitListEntry;
        this.locationMonitoring = locationMonitoring;
        this.arrivalLaunched = arrivalLaunched;
    }

    /**
     * Only replaces the stored details. Call showJustScheduledBanner to push them into the banner
     * section.
     */
    public void setJustScheduledDetails(JustScheduledDetails scheduledDetails)
    {
        this.scheduledDetails = scheduledDetails;
    }

    public Appointment getAppointment()
    {
        return appointment;
    }

    public boolean isArrivalLaunched()
    {
        return arrivalLaunched;
    }

    /**
     * Always passes a null wait list entry. It keeps the loaded appointment's organization, or the
     * one from initialize if nothing is loaded yet.
     */
    public void openAppointment(Context context, String appointmentId, boolean forceReload)
    {
        loadAppointment(context, appointmentId, forceReload, null, getOrganizationInfo());
    }

    /**
     * Before any successful load, this reloads with the id and forceReload flag from initialize.
     * Afterwards it reloads the current appointment's id without forcing. Either way it then
     * offers the GET_READY section refresh callback.
     */
    public void refresh(Context context)
    {
        if (this.appointment == null)
        {
            loadAppointment(context, this.appointmentId, this.forceReload, this.waitListEntry, this.organizationInfo);
        }
        else
        {
            loadAppointment(context, this.appointment.getId(), false, this.appointment.getWaitListEntry(), this.appointment.getOrganization());
        }

        loadAppointmentSections(context);
    }

    public void refreshVideoVisit()
    {
        // Only an existing, shown video visit section is refreshed. A hidden section has a null
        // view model, so findSection returns null for it.
        FutureDetailSectionViewModel viewModel = sectionManager.findSection(FutureDetailsSectionType.VIDEO_VISIT);
        if (viewModel instanceof VideoVisitViewModel)
        {
            ((VideoVisitViewModel)viewModel).refresh();
        }

        videoButtonViewModel.refresh();
    }

    public void refreshTimeAndWaitList()
    {
        FutureDetailSectionViewModel viewModel = sectionManager.findSection(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
        if (!(viewModel instanceof TimeAndWaitListViewModel))
        {
            return;
        }

        TimeAndWaitListViewModel timeAndWaitListViewModel = (TimeAndWaitListViewModel) viewModel;
        timeAndWaitListViewModel.refresh();
    }

    /**
     * Does nothing if no appointment is loaded. Types other than RESCHEDULE and CANCEL are
     * ignored.
     */
    public void handleChangeAppointment(AppointmentService.ChangeAppointmentType type)
    {
        if (appointment == null)
        {
            return;
        }

        switch (type)
        {
            case RESCHEDULE:
                rescheduleEvent.emit(appointment);
                break;
            case CANCEL:
                dispatchCancellation(appointment);
                break;
            default:
                break;
        }
    }

    /**
     * Without a loaded appointment, a blank Appointment serves only as a carrier for the details
     * and is not stored. The update affects only a JUST_SCHEDULED_BANNER entry already in the
     * section list, so after a reset with no sections nothing changes.
     */
    public void showJustScheduledBanner()
    {
        Appointment appointment = this.appointment;
        if (appointment == null)
        {
            appointment = new Appointment();
        }

        appointment.setJustScheduledDetails(scheduledDetails);
        sectionManager.updateExistingSections(new ArrayList<FutureDetailsSectionType>() {{
            add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
        }}, new AppointmentLocationInfo(appointment, false, false));
    }

    /**
     * Loads one appointment and publishes its state. A blank id starts nothing. On success with a
     * usable id, it decorates the appointment, builds the sections, sets the banner and video
     * button, and emits the prompt and arrival events. Otherwise it emits either the
     * just-scheduled event or the organization event.
     */
    private void loadAppointment(final Context context, String appointmentId, final boolean forceReload, final WaitListEntry waitListEntry, final OrganizationInfo organizationInfo)
    {
        if (StringUtils.isNullOrWhiteSpace(appointmentId))
        {
            return;
        }

        // This check must come before resetState, which clears the appointment field. Done the
        // other way round, the previous id would be lost and prompted would never reset for a new
        // appointment.
        if (appointment != null && !appointmentId.equals(appointment.getId())) {
            prompted = false;
        }

        resetState();
        // Set after resetState, because resetState itself sets loading to false.
        loadingObservable.setValue(true);

        AppointmentService.getAppointmentDetails(appointmentId, forceReload, organizationInfo, new AppointmentService.AppointmentDetailsCallback()
        {
            @Override
            public void onFailure(ErrorResponse errorResponse)
            {
                loadingObservable.setValue(false);
                // Uses the view model's stored scheduledDetails field, not details from a reply.
                publishScheduleEvent(scheduledDetails, organizationInfo);
                appointment = null;
                resetState();
            }

            @Override
            public void onSuccess(Appointment appointment)
            {
                loadingObservable.setValue(false);
                // The reply counts as a real appointment if either the id or the secondary id is
                // non-blank. If both are blank, the else branch treats the reply as not found.
                if (!StringUtils.isNullOrWhiteSpace(appointment.getId()) || !StringUtils.isNullOrWhiteSpace(appointment.getSecondaryId()))
                {
                    AppointmentDetailsViewModel.this.appointment = appointment;

                    if (scheduledDetails != null)
                    {
                        appointment.setJustScheduledDetails(scheduledDetails);
                    }

                    // The server's wait list entry wins. The entry passed in is used only when the
                    // loaded appointment has none.
                    if (AppointmentDetailsViewModel.this.appointment.getWaitListEntry() == null)
                    {
                        appointment.setWaitListEntry(waitListEntry);
                    }

                    // A passed organization replaces the loaded one. If the passed one has a blank
                    // name, it first takes the loaded name, so this mutates the caller's object,
                    // which may be the field stored by initialize.
                    if (organizationInfo != null)
                    {
                        if (StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationName()) && appointment.getOrganization() != null)
                        {
                            organizationInfo.setOrganizationName(appointment.getOrganization().getOrganizationName());
                        }

                        appointment.setOrganization(organizationInfo);
                    }

                    // The image base path comes from the organization of the current session
                    // context, if there is one. Otherwise it stays null.
                    String organizationImagePath = null;
                    if (ContextProvider.get().getCurrentContext() != null && ContextProvider.get().getCurrentContext().getOrganization() != null)
                    {
                        organizationImagePath = ContextProvider.get().getCurrentContext().getOrganization().getBaseImageUrlPath();
                    }

                    // Features without a usable image fall back to the default arrow emblem
                    for (CustomFeature feature : (List<CustomFeature>) appointment.getContextualFeatures())
                    {
                        if (StringUtils.isNullOrWhiteSpace(feature.getImageName()))
                        {
                            feature.setImageName("_emblem_circlewitharrow");
                        }

                        // A name that yields no data source is swapped for the default emblem and
                        // looked up once more. Each feature then gets the bitmap and the same
                        // label string.
                        LocalImageDataSource imageSource = (LocalImageDataSource) UiUtil.getImageDataSource(context, feature.getImageName(), organizationImagePath, null, 0);
                        if (imageSource == null)
                        {
                            feature.setImageName("_emblem_circlewitharrow");
                            imageSource = (LocalImageDataSource) UiUtil.getImageDataSource(context, feature.getImageName(), organizationImagePath, null, 0);
                        }

                        feature.setImageBitmap(imageSource.getDrawable().getBitmap());
                        feature.setImageLabel(context.getString(R.string.wp_future_appointment_arrival_action_image_label));
                    }

                    // Sections are rebuilt only after the appointment is fully decorated, because
                    // each section is updated from the AppointmentLocationInfo built here, along
                    // with the current location permission and enabled state.
                    AppointmentDisplayConfiguration configuration = AppointmentDisplayConfiguration.displayConfigurationForAppointment(appointment);
                    sectionManager.buildSections(configuration, new AppointmentLocationInfo(appointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));

                    // Runs after the appointment field is set, so getOrganizationInfo inside it
                    // returns this appointment's organization, which is possibly the merged one
                    // from above.
                    updateExternalActionBanner(appointment);

                    videoButtonViewModel.setAppointment(context, appointment);

                    boolean needsEcheckIn = !appointment.isCanceled() && !appointment.isInPast() && appointment.isVideoVisit();
                    if (needsEcheckIn)
                    {
                        checkInObservable.setValue(true);
                    }

                    String appointmentId = appointment.getId();

                    // The check-in prompt takes precedence. Example: an unprompted video visit
                    // whose cannot-join reason is ECHECK_IN_INCOMPLETE emits arrivalEvent and sets
                    // prompted, and telemedicineEvent is not emitted on that load even if the
                    // visit could start.
                    if (canPromptCheckIn(appointment) && !(StringUtils.isNullOrWhiteSpace(appointmentId)))
                    {
                        arrivalEvent.emit(appointment);
                        prompted = true;
                    }
                    else if (appointment.canStartVideoVisit())
                    {
                        telemedicineEvent.emit();
                    }

                    // Null is emitted when monitoring is unavailable, so observers can clear any
                    // earlier monitoring state.
                    if (appointment.isArrivalMonitoringAvailable())
                    {
                        arrivalMonitorEvent.emit(appointment);
                    }
                    else
                    {
                        arrivalMonitorEvent.emit(null);
                    }

                    // Starts the arrival activity only when the screen was opened for location
                    // monitoring, and only the first time a load succeeds.
                    if (locationMonitoring && !arrivalLaunched)
                    {
                        arrivalLaunched = true;
                        Intent intent = AppointmentLocationManager.getArrivalIntent(context, appointment.getId(), MonitoredForArrivalAppointment.fromAppointment(appointment), FeatureFlags.isArrivalFeatureEnabled(), false, true);
                        context.startActivity(intent);
                    }
                }
                else
                {
                    // Unlike onFailure, this path uses the just-scheduled details carried by the
                    // returned appointment.
                    publishScheduleEvent(appointment.getJustScheduledDetails(), organizationInfo);
                    AppointmentDetailsViewModel.this.appointment = null;
                    resetState();
                }
            }
        });
    }

    /**
     * Emits the just-scheduled event only for non-null details that report themselves valid.
     * Otherwise it emits the organization, which may be null.
     */
    private void publishScheduleEvent(@Nullable JustScheduledDetails scheduledDetails, OrganizationInfo organizationInfo)
    {
        if (scheduledDetails != null && scheduledDetails.isValid())
        {
            justScheduledEvent.emit(scheduledDetails);
        }
        else
        {
            organizationInfoEvent.emit(organizationInfo);
        }
    }

    /**
     * Returns true only when all of these hold: no prompt has been shown yet, the appointment is a
     * video visit, it has not arrived, it is not external, and the cannot-join reason is exactly
     * ECHECK_IN_INCOMPLETE.
     */
    private boolean canPromptCheckIn(Appointment appointment)
    {
        if (prompted)
        {
            return false;
        }

        if (!appointment.isVideoVisit())
        {
            return false;
        }

        if (appointment.isArrived())
        {
            return false;
        }

        if (appointment.isExternal())
        {
            return false;
        }

        return appointment.getCannotJoinReason() == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE;
    }

    /**
     * Prefers the loaded appointment's organization and falls back to the one from initialize.
     * During a load the appointment field is null, so the fallback applies then.
     */
    private OrganizationInfo getOrganizationInfo()
    {
        return appointment != null ? appointment.getOrganization() : organizationInfo;
    }

    /**
     * Clears everything derived from a loaded appointment: the sections and their configuration,
     * the video button, the banner, and the loading and check-in flags.
     */
    private void resetState()
    {
        appointment = null;
        sectionManager.reset();
        videoButtonViewModel.reset();
        bannerMessageObservable.setValue(null);
        loadingObservable.setValue(false);
        checkInObservable.setValue(false);
    }

    private void loadAppointmentSections(final Context context)
    {
        // The refresh callback is offered only when the APPOINTMENT_FDI_LINKS service is available
        // and the web server has no custom options.
        if (!FeatureFlags.isServiceAvailable(EpicServicesAvailable2017.APPOINTMENT_FDI_LINKS)) return;
        else if (WebServer.getOrDefaultInstance().getCustomOptions() != null) return;

        sectionsRefreshEvent.emit(new AppointmentRefreshCallback()
        {
            @Override
            public void onRefresh()
            {
                // The callback may run later, after a reload or a reset. This check skips the
                // update unless sections are built and an appointment is present at that moment.
                if (sectionManager.isConfigured() && appointment != null)
                {
                    List<FutureDetailsSectionType> sections = new ArrayList<FutureDetailsSectionType>() {{
                        add(FutureDetailsSectionType.GET_READY);
                    }};

                    sectionManager.updateExistingSections(sections, new AppointmentLocationInfo(appointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));
                }
            }
        });
    }

    /**
     * Shows a banner only for external appointments with a non-blank provider name, and only while
     * no alert fragment is presented. If telemedicine is unavailable, it shows the
     * actions-unavailable text. If telemedicine is available but the visit cannot start, it shows
     * the some-actions text. In every other case it sets null, which removes the banner.
     */
    private void updateExternalActionBanner(Appointment appointment)
    {
        boolean isPresentingAvociAlertFragment = AppNavigator.isPresentingAlertFragment();

        OrganizationInfo organization = getOrganizationInfo();
        String providerName = organization == null ? null : organization.getOrganizationName();

        BannerMessage.FormattedMessage externalBanner = null;
        if (!isPresentingAvociAlertFragment && appointment.isExternal() && !(StringUtils.isNullOrWhiteSpace(providerName)))
        {
            if (!TelemedicineUtil.isTelemedicineAvailable())
            {
                externalBanner = new BannerMessage.FormattedMessage(R.string.wp_future_appointment_external_actions_unavailable_banner, providerName);
            }
            else if (!appointment.canStartVideoVisit())
            {
                externalBanner = new BannerMessage.FormattedMessage(R.string.wp_future_appointment_some_actions_available_external_banner, providerName);
            }
        }

        bannerMessageObservable.setValue(externalBanner);
    }

    private void dispatchCancellation(final Appointment appointment)
    {
        // Maps the service's cancellation type to one event per type.
        final AppointmentService.AppointmentCancellationType cancellationType = AppointmentService.getCancellationType(appointment);
        switch (cancellationType)
        {
            case DIRECT:
                directCancelEvent.emit(appointment);
                break;
            case REQUEST:
                requestCancelEvent.emit(appointment);
                break;
            case CALL:
                // When the type is CALL but calling is not possible, no event is emitted at all.
                if (appointment.canCallToCancel())
                {
                    callCancelEvent.emit(appointment);
                }
                break;
            case NONE:
                noCancelEvent.emit(appointment);
                break;
        }
    }

    public void acceptWaitListOffer(final Context context, final WaitListEntry entry) {
        respondToWaitListOffer(context, entry, true);
    }

    public void declineWaitListOffer(final Context context, final WaitListEntry entry) {
        respondToWaitListOffer(context, entry, false);
    }

    /**
     * Sends the accept or decline response for a wait list offer. offerResponseEvent is emitted
     * first in every success case, and the outcome then decides whether to reload the appointment,
     * leave it as is, or drop its wait list entry.
     */
    private void respondToWaitListOffer(final Context context, final WaitListEntry entry, final boolean schedule)
    {
        AppointmentService.respondToOffer(entry, schedule, new AppointmentService.RespondToOfferCallback()
        {
            @Override
            public void onFailure(ErrorResponse errorResponse)
            {
                offerErrorEvent.emit(errorResponse);
            }

            @Override
            public void onSuccess(RespondToOfferResponse response)
            {
                offerResponseEvent.emit(new WaitListOfferEvents.OfferResponse(response, schedule));
                String appointmentId = null;

                // Example outcomes: accept with Success, or any reply with Failure and offer
                // status Accepted, reloads the booked appointment. Failure with status Active
                // changes nothing. Any other reply, such as a decline with Success, falls to the
                // last branch.
                boolean offerCompleted = schedule && response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Success;
                boolean offerAcceptedWithError = response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Failure && response.getOfferStatus() == Offer.OfferStatus.Accepted;

                if (offerCompleted || offerAcceptedWithError)
                {
                    Appointment appointment = response.getAppointment();
                    if (appointment != null)
                    {
                        appointmentId = appointment.getId();
                    }

                    // The id stays null when the reply carries no appointment. It is passed on
                    // anyway, and loadAppointment's first check then decides whether anything
                    // loads.
                    loadAppointment(context, appointmentId, false, null, getOrganizationInfo());
                }
                else if (response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Failure && response.getOfferStatus() == Offer.OfferStatus.Active)
                {
                    // Offer is still active; nothing to update
                }
                else
                {
                    // Removes the offer from the current appointment and refreshes only the offer
                    // and time/wait-list sections. With no appointment loaded, nothing is updated.
                    Appointment appointment = AppointmentDetailsViewModel.this.appointment;
                    if (appointment != null)
                    {
                        appointment.setWaitListEntry(null);
                        sectionManager.updateExistingSections(new ArrayList<FutureDetailsSectionType>() {{
                            add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                            add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                        }}, new AppointmentLocationInfo(appointment, LocationUtil.hasLocationPermission(context), LocationUtil.isLocationEnabled(context)));
                    }

                }
            }
        });
    }

    // Creates sections managers and ensures that when no section exists but is expected that a section view model is loaded

    public static class DetailsSectionManager
    {
        /**
         * The view model handed to each section it creates. The outer constructor sets it before
         * any section is built.
         */
        private AppointmentDetailsViewModel owner;
        /**
         * The configuration the current list was built from. It is null after reset, which forces
         * buildSections to rebuild the whole list.
         */
        private AppointmentDisplayConfiguration configuration;
        /**
         * One entry per section type in the configuration's order. A hidden section keeps its
         * entry with a null view model, so updateExistingSections can create it later in the same
         * position.
         */
        public final PEListObservable<SectionEntry> sections = new PEListObservable<>(new ArrayList<SectionEntry>());

        /**
         * Returns the first shown view model of the given type, or null if the type is hidden or
         * absent.
         */
        private FutureDetailSectionViewModel findSection(FutureDetailsSectionType sectionType)
        {
            for (SectionEntry entry : sections)
            {
                if (entry.sectionType == sectionType)
                {
                    if (entry.viewModel != null)
                    {
                        return entry.viewModel;
                    }
                }
            }

            return null;
        }

        private void buildSections(AppointmentDisplayConfiguration configuration, AppointmentLocationInfo info)
        {
            // An identical configuration instance keeps the existing entries and only updates or
            // toggles them. Any other instance rebuilds the list from scratch.
            if (this.configuration == configuration) {
                updateExistingSections(configuration.getOrderedFutureAppointmentDetailSections(), info);
                return;
            }

            this.configuration = configuration;
            List<SectionEntry> sectionEntries = new ArrayList<>();
            for (FutureDetailsSectionType sectionType : configuration.getOrderedFutureAppointmentDetailSections())
            {
                FutureDetailSectionViewModel viewModel = null;
                if (sectionType.shouldDisplaySection(info))
                {
                    try
                    {
                        // Needs a no-argument constructor on each section class. Any failure here
                        // is turned into an Error, which stops the build instead of skipping the
                        // section.
                        viewModel = sectionType.getSectionViewModelClass().newInstance();
                    }
                    catch (Exception oops)
                    {
                        throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                    }

                    viewModel.setOwner(owner);
                    viewModel.update(info);
                }

                sectionEntries.add(new SectionEntry(sectionType, viewModel));
            }

            // The whole list is published in one call, so observers see the new set at once rather
            // than one entry at a time.
            sections.setItems(sectionEntries);
        }

        /**
         * Touches only entries whose type is in sectionsToUpdate. It never adds a type that is
         * missing from the list. A section that becomes visible gets a new view model in place, a
         * visible one is updated, and one that should hide becomes a null placeholder.
         */
        private void updateExistingSections(List<FutureDetailsSectionType> sectionsToUpdate, AppointmentLocationInfo info) {
            for (int i = 0; i < sections.size(); i++)
            {
                SectionEntry entry = sections.get(i);

                if (entry == null)
                {
                    continue;
                }

                FutureDetailsSectionType sectionType = entry.sectionType;
                FutureDetailSectionViewModel viewModel = entry.viewModel;

                if (!sectionsToUpdate.contains(sectionType)) {
                    continue;
                }

                if (sectionType.shouldDisplaySection(info)) {
                    if (viewModel == null) {
                        try {
                            viewModel = sectionType.getSectionViewModelClass().newInstance();
                        } catch (Exception oops) {
                            throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                        }
                        viewModel.setOwner(owner);
                        viewModel.update(info);

                        sections.replaceItem(i, new SectionEntry(sectionType, viewModel));
                    } else {
                        viewModel.update(info);
                    }
                } else {
                    sections.replaceItem(i, new SectionEntry(sectionType, null));
                }
            }
        }

        /**
         * True only after a build that produced at least one entry, including placeholder entries.
         */
        private boolean isConfigured()
        {
            return configuration != null && sections.size() > 0;
        }

        /**
         * Clearing the configuration matters as well as clearing the list. Otherwise a following
         * buildSections with the same configuration instance would only update an empty list.
         */
        private void reset()
        {
            configuration = null;
            sections.clearItems();
        }

        /**
         * Pairs a section type with its view model. A null view model marks a section that is
         * currently hidden but keeps its place in the order.
         */
        public static class SectionEntry
        {
            public final FutureDetailsSectionType sectionType;
            @Nullable
            public final FutureDetailSectionViewModel viewModel;

            private SectionEntry(FutureDetailsSectionType sectionType, @Nullable FutureDetailSectionViewModel viewModel)
            {
                this.sectionType = sectionType;
                this.viewModel = viewModel;
            }
        }
    }
}
