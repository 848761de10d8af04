/*
 * Pairs each detail section with the view model class built for it. shouldDisplaySection holds the
 * visibility rule for each section, checked against an appointment and its location state.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The sections of the future appointment details screen, each with the rule for showing it and
 * its view model class.
 */
public enum FutureDetailsSectionType {
    JUST_SCHEDULED_BANNER(BannerViewModel.class),
    WAIT_LIST_OFFER(WaitListOfferSectionViewModel.class),
    VIDEO_VISIT(VideoVisitViewModel.class),
    TIME_AND_WAIT_LIST(TimeAndWaitListViewModel.class),
    GET_READY(FeatureActionsViewModel.class),
    ACTIONS(AppointmentActionsViewModel.class);

    private final Class<? extends FutureDetailSectionViewModel> sectionViewModelClass;

    FutureDetailsSectionType(Class<? extends FutureDetailSectionViewModel> sectionViewModelClass) {
        this.sectionViewModelClass = sectionViewModelClass;
    }

    public Class<? extends FutureDetailSectionViewModel> getSectionViewModelClass() {
        return sectionViewModelClass;
    }

    /**
     * Only four types have a rule. TIME_AND_WAIT_LIST and ACTIONS fall to the default and always
     * show, and no case reads the location fields of info.
     */
    public boolean shouldDisplaySection(AppointmentLocationInfo info) {
        Appointment appointment = info.appointment;
        switch (this) {
            case JUST_SCHEDULED_BANNER:
                // The null check comes first, so missing details hide the banner without calling
                // isValid; details that are present but not valid also hide it.
                return appointment.getJustScheduledDetails() != null && appointment.getJustScheduledDetails().isValid();
            case WAIT_LIST_OFFER:
                return appointment.getWaitListEntry() != null && appointment.getWaitListEntry().getOfferId() != null;
            case VIDEO_VISIT:
                // This is the same upcoming test the actions section uses, so a canceled or past
                // video visit hides this section.
                return appointment.isVideoVisit() && !appointment.isCanceled() && !appointment.isInPast();
            case GET_READY:
                // Unlike the video rule, this one does not check the date. A past appointment that
                // is not canceled still shows its features, while a canceled one hides them even
                // when the list is not empty.
                return !appointment.isCanceled() && !appointment.getContextualFeatures().isEmpty();
            default:
                return true;
        }
    }
}
