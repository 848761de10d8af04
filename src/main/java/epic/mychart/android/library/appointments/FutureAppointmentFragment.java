package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.BannerMessage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * The details of an upcoming appointment: loaded by AppointmentDetailsViewModel and shown as its
 * visit, time, provider, location, status and instructions.
 */
public class FutureAppointmentFragment extends Fragment {

    private static final String ARG_ID = "FutureAppointmentFragment.id";
    private static final String ARG_FORCE_RELOAD = "FutureAppointmentFragment.forceReload";
    private static final String ARG_ORGANIZATION = "FutureAppointmentFragment.organization";
    private static final String ARG_WAIT_LIST_ENTRY = "FutureAppointmentFragment.waitListEntry";
    private static final String ARG_JUST_SCHEDULED = "FutureAppointmentFragment.justScheduled";

    private final AppointmentDetailsViewModel viewModel = new AppointmentDetailsViewModel();
    private LinearLayout details;
    private ProgressBar progress;

    /**
     * @param forceReload    true to load the appointment from the server rather than a cached answer
     * @param organization   the organization the appointment is at, or null for the user's own
     * @param waitListEntry  the appointment's wait list entry when the server gives none, or null
     * @param justScheduled  the details of an appointment just scheduled, or null
     */
    public static Intent makeIntent(Context context, String appointmentId, boolean forceReload, OrganizationInfo organization,
                                    WaitListEntry waitListEntry, JustScheduledDetails justScheduled) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, appointmentId);
        args.putBoolean(ARG_FORCE_RELOAD, forceReload);
        args.putParcelable(ARG_ORGANIZATION, organization);
        args.putParcelable(ARG_WAIT_LIST_ENTRY, waitListEntry);
        args.putParcelable(ARG_JUST_SCHEDULED, justScheduled);
        FutureAppointmentFragment fragment = new FutureAppointmentFragment();
        fragment.setArguments(args);
        return ComponentActivity.makeIntent(context, fragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
        viewModel.initialize(args.getString(ARG_ID), args.getBoolean(ARG_FORCE_RELOAD), args.getParcelable(ARG_ORGANIZATION),
                args.getParcelable(ARG_WAIT_LIST_ENTRY), args.getParcelable(ARG_JUST_SCHEDULED), false, false);
        viewModel.refresh(requireContext());
        // The view model stops loading before it stores the appointment, so the details are read
        // once that answer has been handled.
        viewModel.loadingObservable.observe(loading -> {
            if (!Boolean.TRUE.equals(loading)) {
                details.post(() -> {
                    if (isAdded()) {
                        show(viewModel.getAppointment());
                    }
                });
            }
        });
        viewModel.offerResponseEvent.observe(response -> details.post(() -> {
            if (isAdded()) {
                show(viewModel.getAppointment());
            }
        }));
    }

    private void show(Appointment appointment) {
        details.removeAllViews();
        if (appointment == null) {
            addLine(getString(R.string.wp_appointment_details_load_failed), android.R.style.TextAppearance_Medium);
            return;
        }
        Context context = requireContext();
        String name = appointment.getDisplayName(context);
        requireActivity().setTitle(name);
        BannerMessage.FormattedMessage banner = viewModel.bannerMessageObservable.getValue();
        if (banner != null) {
            addLine(banner.getText(context), android.R.style.TextAppearance_Small);
        }
        addLine(name, android.R.style.TextAppearance_Large);
        Date date = appointment.getDateTimeWithAmPm();
        if (date != null) {
            DateFormat format = appointment.shouldHideVisitTime() ? DateFormat.getDateInstance(DateFormat.FULL)
                    : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
            format.setTimeZone(appointment.getAppointmentTimeZone());
            addLine(format.format(date), android.R.style.TextAppearance_Medium);
        }
        Provider provider = appointment.getProvider();
        addLine(provider == null ? null : provider.getName(), android.R.style.TextAppearance_Medium);
        addLine(appointment.getLocationName(), android.R.style.TextAppearance_Small);
        addLine(appointment.getDepartment() == null ? null : appointment.getDepartment().getPhone(), android.R.style.TextAppearance_Small);
        BannerMessage status = appointment.getStatusDisplay();
        addLine(status == null ? null : status.getText(context), android.R.style.TextAppearance_Medium);
        WaitListEntry offer = appointment.getWaitListEntry();
        if (offer != null && !TextUtils.isEmpty(offer.getOfferId())) {
            addLine(getString(R.string.wp_appointment_wait_list_offer), android.R.style.TextAppearance_Medium);
            addButton(R.string.wp_appointment_wait_list_accept, v -> viewModel.acceptWaitListOffer(context, offer));
            addButton(R.string.wp_appointment_wait_list_decline, v -> viewModel.declineWaitListOffer(context, offer));
        }
        String instructions = appointment.getHtmlPatientInstructions();
        if (!TextUtils.isEmpty(instructions)) {
            TextView view = addLine(getString(R.string.wp_appointment_details_instructions), android.R.style.TextAppearance_Medium);
            view.append("\n");
            view.append(Html.fromHtml(instructions, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    private void addButton(int label, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(label);
        button.setOnClickListener(listener);
        details.addView(button);
    }

    private TextView addLine(String text, int appearance) {
        TextView line = new TextView(requireContext());
        line.setTextAppearance(appearance);
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        details.addView(line);
        return line;
    }
}
