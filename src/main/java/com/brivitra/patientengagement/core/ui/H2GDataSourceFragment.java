/*
 * Shows a dialog with a caller-given title and, unless the caller asked for the title only, a
 * message taken from the organization-name parameter. newInstance stores the parameters, the title
 * and the inverted title-only flag in the fragment arguments, so onCreateDialog reads them back
 * even after the fragment is recreated.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.mychartweb.OrganizationParameters;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells where the data on screen comes from: the other (Happy Together) organization named by
 * the parameters (see {@link OrganizationParameters}).
 */
public class H2GDataSourceFragment extends DialogFragment {

    /**
     * The keys carry the class name so they stay apart from other entries in the arguments bundle.
     */
    private static final String KEY_PARAMETERS = "H2GDataSourceFragment.KEY_PARAMETERS";
    private static final String KEY_TITLE = "H2GDataSourceFragment.KEY_TITLE";
    private static final String KEY_SHOW_ORGANIZATION_NAME = "H2GDataSourceFragment.KEY_SHOW_ORGANIZATION_NAME";

    /**
     * @param title                the dialog's title
     * @param cancelable           whether a tap outside or back dismisses it
     * @param titleOnly            whether only the title is shown, without the organization's name
     */
    public static H2GDataSourceFragment newInstance(List<Parameter> parameters, String title, boolean cancelable, boolean titleOnly) {
        H2GDataSourceFragment fragment = new H2GDataSourceFragment();
        Bundle bundle = new Bundle();
        // The list is copied into an ArrayList, as the bundle requires, and a null list becomes an
        // empty one.
        bundle.putParcelableArrayList(KEY_PARAMETERS, parameters == null ? new ArrayList<>() : new ArrayList<>(parameters));
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_SHOW_ORGANIZATION_NAME, !titleOnly);
        fragment.setArguments(bundle);
        // Cancelability is set on the fragment, which applies it to the dialog it shows.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(bundle.getString(KEY_TITLE))
                .setPositiveButton(R.string.wp_generic_ok, null);
        if (bundle.getBoolean(KEY_SHOW_ORGANIZATION_NAME)) {
            // BundleCompat reads the typed list the same way on old and new Android versions.
            List<Parameter> parameters = BundleCompat.getParcelableArrayList(bundle, KEY_PARAMETERS, Parameter.class);
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    if (OrganizationParameters.ORG_NAME.equals(parameter.getName())) {
                        // Each matching parameter replaces the message, so with several org-name
                        // parameters the last one is shown. With none, the dialog has only a title
                        // and an OK button that dismisses it.
                        builder.setMessage(parameter.getValue());
                    }
                }
            }
        }
        return builder.create();
    }
}
