/*
 * Shows one upcoming appointment as a vertical list of text lines and buttons built in code inside
 * a scroll view. makeIntent packs the arguments into a Bundle and wraps the fragment in
 * ComponentActivity. onViewCreated hands those arguments to AppointmentDetailsViewModel, starts
 * the load and subscribes to its observables. Whenever loading ends or a wait list answer arrives,
 * show rebuilds the whole list from the view model's appointment and sections. Button taps go back
 * to the view model, which raises events that this fragment turns into web page, dialer, map or
 * dialog actions.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.text.DateFormat;
import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.TimeAndWaitListViewModel;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferSectionViewModel;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;
import epic.mychart.android.library.customobjects.BannerMessage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * The details of an upcoming appointment: loaded by AppointmentDetailsViewModel and shown as its
 * visit, time, provider, location, status, sections and instructions. Its actions open
 * the appointment's MyChart pages, a phone call or a map.
 */
public class FutureAppointmentFragment extends Fragment {

    /**
     * Keys under which makeIntent stores each argument and onViewCreated reads it back.
     */
    private static final String ARG_ID = "FutureAppointmentFragment.id";
    private static final String ARG_FORCE_RELOAD = "FutureAppointmentFragment.forceReload";
    private static final String ARG_ORGANIZATION = "FutureAppointmentFragment.organization";
    private static final String ARG_WAIT_LIST_ENTRY = "FutureAppointmentFragment.waitListEntry";
    private static final String ARG_JUST_SCHEDULED = "FutureAppointmentFragment.justScheduled";

    /**
     * Final and created with the fragment, so the observers registered in onViewCreated and the
     * state show reads always belong to this instance.
     */
    private final AppointmentDetailsViewModel viewModel = new AppointmentDetailsViewModel();
    /**
     * The container that show clears and refills; it is set in onCreateView, so show must not run
     * before the view exists.
     */
    private LinearLayout details;
    /**
     * Spinner that stays visible until the first show call, whose removeAllViews drops it.
     */
    private ProgressBar progress;

    /**
     * @param forceReload    true to load the appointment from the server rather than a cached answer
     * @param organization   the organization the appointment is at, or null for the user's own
     * @param waitListEntry  the appointment's wait list entry when the server gives none, or null
     * @param justScheduled  the details of an appointment just scheduled, or null
     */
    public static Intent makeIntent(Context context, String appointmentId, boolean forceReload, OrganizationInfo organization,
                                    WaitListEntry waitListEntry, JustScheduledDetails justScheduled) {
        // Any of the Parcelable arguments may be null; getParcelable then reads back null.
        Bundle args = new Bundle();
        args.putString(ARG_ID, appointmentId);
        args.putBoolean(ARG_FORCE_RELOAD, forceReload);
        args.putParcelable(ARG_ORGANIZATION, organization);
        args.putParcelable(ARG_WAIT_LIST_ENTRY, waitListEntry);
        args.putParcelable(ARG_JUST_SCHEDULED, justScheduled);
        FutureAppointmentFragment fragment = new FutureAppointmentFragment();
        fragment.setArguments(args);
        // The returned Intent opens ComponentActivity hosting this fragment; the caller still has
        // to start it.
        return ComponentActivity.makeIntent(context, fragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is built in code: a ScrollView holding one vertical LinearLayout, padded by
        // the tile padding dimension, with the spinner as its only child until data arrives.
        ScrollView scroll = new ScrollView(requireContext());
        details = new LinearLayout(requireContext());
        details.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_springboard_tile_padding);
        details.setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(requireContext());
        details.addView(progress);
        scroll.addView(details);
        return scroll;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // initialize is called first, so the refresh that follows loads with this id, organization
        // and reload choice; the two trailing false flags are passed to it as they stand.
        viewModel.initialize(args.getString(ARG_ID), args.getBoolean(ARG_FORCE_RELOAD), args.getParcelable(ARG_ORGANIZATION),
                args.getParcelable(ARG_WAIT_LIST_ENTRY), args.getParcelable(ARG_JUST_SCHEDULED), false, false);
        viewModel.refresh(requireContext());
        // The view model stops loading before it stores the appointment, so the details are read
        // once that answer has been handled.
        viewModel.loadingObservable.observe(loading -> {
            // Any value other than TRUE, including null, counts as finished. isAdded is checked
            // inside the posted task because the fragment may have been detached before it runs,
            // and show calls requireContext, which would then throw.
            if (!Boolean.TRUE.equals(loading)) {
                details.post(() -> {
                    if (isAdded()) {
                        show(viewModel.getAppointment());
                    }
                });
            }
        });
        // After accepting or declining a wait list offer, the page is rebuilt in the same
        // deferred, isAdded-guarded way, so the offer section and the appointment are read again.
        viewModel.offerResponseEvent.observe(response -> details.post(() -> {
            if (isAdded()) {
                show(viewModel.getAppointment());
            }
        }));
        // Each change, check-in or video event opens the page for that destination name, with the
        // event's appointment passed to openPage.
        viewModel.rescheduleEvent.observe(appointment -> openPage("rescheduleappointment", appointment));
        viewModel.directCancelEvent.observe(appointment -> openPage("cancelappointment", appointment));
        viewModel.requestCancelEvent.observe(appointment -> openPage("requestcancelappointment", appointment));
        viewModel.checkInEvent.observe(appointment -> openPage("echeckin", appointment));
        viewModel.videoEvent.observe(appointment -> openPage("videovisit", appointment));
        // Cancel-by-phone and contact both go to the appointment's department phone.
        viewModel.callCancelEvent.observe(this::call);
        viewModel.contactEvent.observe(this::call);
        // Opens a map app on a URI of the form geo:latitude,longitude?q=address, with the address
        // URI-encoded so that spaces and commas survive.
        viewModel.mapEvent.observe(location -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location.latLng.latitude
                + "," + location.latLng.longitude + "?q=" + Uri.encode(location.address)))));
        // The visit can start now: the user is asked whether to join it.
        viewModel.telemedicineEvent.observe(() -> details.post(() -> {
            // The appointment is checked again because the event may fire before any appointment
            // has loaded; the Start button reads getAppointment when it is tapped, not when the
            // dialog opened.
            if (isAdded() && viewModel.getAppointment() != null) {
                new AlertDialog.Builder(requireContext()).setMessage(R.string.wp_appointment_video_visit_ready)
                        .setPositiveButton(R.string.wp_appointment_start_video_visit, (dialog, which) -> viewModel.onVideoVisit(viewModel.getAppointment()))
                        .setNegativeButton(R.string.wp_generic_cancel, null).show();
            }
        }));
    }

    /** The appointment's MyChart page of that destination, for the signed-in user. */
    private void openPage(String destination, Appointment appointment) {
        // signedInWebArgs can return null, and then nothing opens. Otherwise the appointment's id
        // goes along as the csn parameter, and the page opens in a new ComponentActivity with a
        // Close button.
        MyChartWebArgs args = MyChartWebPageActivity.signedInWebArgs(destination);
        if (args != null) {
            args.addParameter(new Parameter("csn", appointment.getId()));
            startActivity(ComponentActivity.makeIntent(requireContext(), MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.CLOSE)));
        }
    }

    /** A phone call to the appointment's department. */
    private void call(Appointment appointment) {
        // Uri.fromParts encodes the number into the tel: URI, so characters such as spaces or '#'
        // don't break it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", appointment.getDepartment().getPhone(), null)));
    }

    /**
     * Rebuilds the page from scratch on each call; removeAllViews also drops the spinner added in
     * onCreateView, so repeated calls never stack copies.
     */
    private void show(Appointment appointment) {
        details.removeAllViews();
        // With no appointment, only the load-failed message is shown, and the title is left
        // unchanged.
        if (appointment == null) {
            addLine(getString(R.string.wp_appointment_details_load_failed), android.R.style.TextAppearance_Medium);
            return;
        }
        Context context = requireContext();
        String name = appointment.getDisplayName(context);
        requireActivity().setTitle(name);
        // The banner is the view model's current value, read at draw time rather than observed.
        BannerMessage.FormattedMessage banner = viewModel.bannerMessageObservable.getValue();
        if (banner != null) {
            addLine(banner.getText(context), android.R.style.TextAppearance_Small);
        }
        addLine(name, android.R.style.TextAppearance_Large);
        Date date = appointment.getDateTimeWithAmPm();
        if (date != null) {
            // Visits whose time is hidden show the full date only; other visits show the full date
            // and a short time. Both use the appointment's own time zone, so a visit set for 9:00
            // in another zone reads 9:00, not the device's time.
            DateFormat format = appointment.shouldHideVisitTime() ? DateFormat.getDateInstance(DateFormat.FULL)
                    : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            format.setTimeZone(appointment.getAppointmentTimeZone());
            addLine(format.format(date), android.R.style.TextAppearance_Medium);
        }
        Provider provider = appointment.getProvider();
        // addLine hides lines with no text, so a missing provider, location or phone leaves a gone
        // view rather than a blank row.
        addLine(provider == null ? null : provider.getName(), android.R.style.TextAppearance_Medium);
        // A tap on the location asks the view model for a map, and the result comes back through
        // the mapEvent observer.
        addLine(appointment.getLocationName(), android.R.style.TextAppearance_Small)
                .setOnClickListener(v -> viewModel.onShowMap(appointment.getLocationName(), appointment.getLatLng()));
        // A gone line can't be tapped, so the contact action only fires when a phone number is
        // shown.
        addLine(appointment.getDepartment() == null ? null : appointment.getDepartment().getPhone(), android.R.style.TextAppearance_Small)
                .setOnClickListener(v -> viewModel.onContact(appointment));
        BannerMessage status = appointment.getStatusDisplay();
        addLine(status == null ? null : status.getText(context), android.R.style.TextAppearance_Medium);
        // Sections are drawn in the order the section manager lists them; each entry's view model
        // decides what showSection adds.
        for (AppointmentDetailsViewModel.DetailsSectionManager.SectionEntry section : viewModel.sectionManager.sections) {
            showSection(context, appointment, section.viewModel);
        }
        String instructions = appointment.getHtmlPatientInstructions();
        // The instructions arrive as HTML and are appended as styled text under a heading, in the
        // same TextView.
        if (!TextUtils.isEmpty(instructions)) {
            TextView view = addLine(getString(R.string.wp_appointment_details_instructions), android.R.style.TextAppearance_Medium);
            view.append("\n");
            view.append(Html.fromHtml(instructions, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    /** A section the view model shows, with its actions; hidden sections (null) and those without anything to show add nothing. */
    private void showSection(Context context, Appointment appointment, FutureDetailSectionViewModel section) {
        // The type checks run in order, and the first match wins. The offer is read once at draw
        // time, so both buttons send that same entry.
        if (section instanceof WaitListOfferSectionViewModel) {
            WaitListEntry offer = ((WaitListOfferSectionViewModel) section).offer.getValue();
            addLine(getString(R.string.wp_appointment_wait_list_offer), android.R.style.TextAppearance_Medium);
            addButton(R.string.wp_appointment_wait_list_accept, v -> viewModel.acceptWaitListOffer(context, offer));
            addButton(R.string.wp_appointment_wait_list_decline, v -> viewModel.declineWaitListOffer(context, offer));
        } else if (section instanceof VideoVisitViewModel) {
            // The button is enabled only when the video button's flag is TRUE; null leaves it
            // disabled.
            addButton(R.string.wp_appointment_start_video_visit, v -> viewModel.onVideoVisit(appointment))
                    .setEnabled(Boolean.TRUE.equals(viewModel.videoButtonViewModel.enabled.getValue()));
        } else if (section instanceof TimeAndWaitListViewModel && Boolean.TRUE.equals(((TimeAndWaitListViewModel) section).onWaitList.getValue())) {
            // This line is added only while onWaitList is TRUE.
            addLine(getString(R.string.wp_appointment_on_wait_list), android.R.style.TextAppearance_Small);
        } else if (section instanceof AppointmentActionsViewModel) {
            AppointmentActionsViewModel actions = (AppointmentActionsViewModel) section;
            // Each action button appears only when its flag allows it; both change buttons pass
            // only the change type to the view model.
            if (Boolean.TRUE.equals(actions.canReschedule.getValue())) {
                addButton(R.string.wp_appointment_reschedule, v -> viewModel.handleChangeAppointment(AppointmentService.ChangeAppointmentType.RESCHEDULE));
            }
            // Any cancellation type other than NONE (DIRECT, REQUEST or CALL) gives the same
            // Cancel button.
            if (actions.cancellationType.getValue() != AppointmentService.AppointmentCancellationType.NONE) {
                addButton(R.string.wp_appointment_cancel, v -> viewModel.handleChangeAppointment(AppointmentService.ChangeAppointmentType.CANCEL));
            }
            if (Boolean.TRUE.equals(actions.canCheckIn.getValue())) {
                addButton(R.string.wp_appointment_echeckin, v -> viewModel.onECheckIn(appointment));
            }
        }
    }

    /**
     * Returns the button so that a caller can adjust it, as showSection does with setEnabled.
     */
    private Button addButton(int label, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(label);
        button.setOnClickListener(listener);
        details.addView(button);
        return button;
    }

    /**
     * Every line is added even when its text is empty and is then marked GONE, so callers always
     * get a view back to attach listeners to.
     */
    private TextView addLine(String text, int appearance) {
        TextView line = new TextView(requireContext());
        line.setTextAppearance(appearance);
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        details.addView(line);
        return line;
    }
}
