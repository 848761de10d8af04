package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PrivacyPolicyLinks;

import java.util.Calendar;

/**
 * A fragment which shows app version information
 */
public class AboutDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Creates and returns a new instance of {@link AboutDialogFragment}
     * @return AboutDialogFragment
     */
    public static AboutDialogFragment newInstance() {
        // An empty Bundle is still attached, so getArguments() on this fragment returns a bundle
        // rather than null.
        Bundle args = new Bundle();

        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called when a dialog button is clicked.
     *
     * @param dialog reference to DialogInterface
     * @param which int value of the button
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The OK button is the only one registered with this listener, and it only closes the
        // dialog.
        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        try {
            // The about text takes two values, the app's version name and the current year from
            // the device clock. If the package lookup throws, the catch below leaves this step
            // out.
            dialogBuilder.setMessage(getString(R.string.wp_menuabout_text, getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        } catch (PackageManager.NameNotFoundException e) {
            //Don't set the message if the package manager doesn't have the package information
        }

        dialogBuilder.setTitle(R.string.wp_menu_about);
        dialogBuilder.setPositiveButton(R.string.wp_generic_ok, this);

        // Show the privacy policy button only if the application component API is available and has a build number
        final IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The privacy policy base URL is derived from the build number, so without one the dialog
        // is built with no privacy policy button.
        if (applicationComponentAPI == null || StringUtils.isNullOrEmpty(applicationComponentAPI.getBuildNumber())) {
            return dialogBuilder.create();
        }
        dialogBuilder.setNeutralButton(R.string.wp_privacy_policy_button_title, (dialog, which) -> openPrivacyPolicy(applicationComponentAPI, dialog, which));
        return dialogBuilder.create();
    }

    private void openPrivacyPolicy(IApplicationComponentAPI applicationComponentAPI, DialogInterface dialog, int which) {
        final Context context = getContext();
        // The click can arrive after the fragment has detached; with no context nothing is opened.
        if (context == null) {
            return;
        }

        // The base URL comes from the build number and the path from PrivacyPolicyLinks, so both
        // have to resolve for the page to open.
        final String base = WebUtil.getBaseUrl(context, applicationComponentAPI.getBuildNumber());
        WebUtil.openUrl(context, base, PrivacyPolicyLinks.getPrivacyPolicyPath());
    }
}
