package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.List;

/**
 * Interface for the component that declares the popup naming the organization (Happy Together)
 * that data on screen comes from.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {

    /** The popup with the given title, showing the organization the parameters name. */
    DialogFragment getOrgSelectFragment(List<Parameter> parameters, String title);

    /**
     * @param cancelable whether a tap outside or back dismisses the popup
     */
    DialogFragment createDataSourceFragment(List<Parameter> parameters, String title, boolean cancelable);
}
