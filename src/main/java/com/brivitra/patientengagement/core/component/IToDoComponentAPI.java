package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Access checks and fragment getters are separate calls, and nothing in this interface makes a
 * getter depend on a prior check. checkToDoAccess and checkToDoListAccess carry the same
 * documented purpose but are distinct methods, so they can return different results. openToDoItem
 * and getToDoWebViewFragment take an int type that these signatures do not constrain to any range.
 */
public interface IToDoComponentAPI extends IComponentAPI {

    /**
     * Check the access level of item details current MyChart access for connected and disconnected states.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkToDoDetailAccess(PatientContext patientContext);


    /**
     * Check the access level of the to-do item counts.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkToDoCountAccess(PatientContext patientContext);


    /**
     * Check the access level of the to-do items list.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkToDoAccess(PatientContext patientContext);

    /**
     * Check the access level of the to-do items list.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkToDoListAccess(PatientContext patientContext);

    /**
     * Check the access level of To-Do item's settings list.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkToDoSettingsAccess(PatientContext patientContext);

    /**
     * Fetches the WebViewFragment from ToDo.
     *
     * @param context        Current context to launch the Intent from.
     * @param patientContext The ToDo item.
     * @param orgId          The ingredient to identify the instance.
     * @param webAddress     The Web link to be opened.
     * @return
     */
    MyChartWebViewFragment getToDoWebFragment(PatientContext patientContext, Context context, String orgId,
                                                     String webAddress);

    /**
     * Fetches the WebViewFragment from ToDo.
     *
     * @param context        Current context to launch the Intent from.
     * @param patientContext The ToDo item.
     * @param todoItemOrgId  The ingredient to identify the instance.
     * @return
     */
    Fragment getToDoDetailsFragment(PatientContext patientContext, Context context, String todoItemOrgId,
                                                String todoItemCssTheme, boolean isOnlineAccess);

    /**
     * Get the To-Do list fragment.The Fragment might take up the whole screen and have its own header.
     *
     * @param patientContext The current patient whose to-do items to show.
     * @param context        Current context to launch the Intent from.
     * @param hideFilter     Hide current filter status for To-Do items.
     * @return The fragment if the criteria specified can be shown.
     */
    Fragment getToDoListFragment(PatientContext patientContext, Context context, boolean hideFilter);

    /**
     * Build bundle used to open mychart.  This is to be used internally, but is public so other code can easily use it
     * @param patientContext The patient whose web to-do to fetch.
     * @param context        Current context to launch the Intent from.
     * @param webAddress     The Web link to be opened.
     * @param externalCssOrgName The organization name to optionally inject external css for.
     * @param showScript     Optional element specifying whether to show javascript injected through external css.
     *                       Default is false.
     * @return The bundle.
     */
    Bundle buildToDoArgs(PatientContext patientContext, Context context, String webAddress,
                                       String externalCssOrgName, boolean showScript);

    /**
     * Get the To-Do settings fragment.The Fragment might take up the whole screen and have its own action-bar.
     *
     * @param patientContext The current patient whose to-do items to show.
     * @param context        Current context to launch the Intent from.
     * @return The fragment if the criteria specified can be shown.
     */
    Fragment getToDoSettingsFragment(PatientContext patientContext, Context context);

    /**
     * Takes the same arguments as getToDoSettingsFragment and getToDoMainFragment. Only the method
     * name tells these three apart.
     */
    Fragment getToDoFragment(PatientContext patientContext, Context context);

    /**
     * Same signature as getToDoFragment. Choose between them by name, since the compiler cannot
     * catch a swap.
     */
    Fragment getToDoMainFragment(PatientContext patientContext, Context context);

    /**
     * Opens the to-do item.
     *
     * @param patientContext The to-do item to open.
     * @param context        Current context to launch the Intent from.
     * @param todoItemOrgId          The ingredient to identify the instance.
     * @param todoItemCssTheme     The Web link to be opened.
     * @param itemPosition   Position of the To-Do item in the list.
     */
    void openToDoItem(PatientContext patientContext, Context context, String todoItemOrgId, String todoItemCssTheme,
                             int type, int itemPosition);


    /**
     * @param patientContext The current patient context.
     * @param context        Current context to launch the Intent from.
     * @param todoItemOrgId          This is the lookupIngredient that ToDoItems send us
     * @return
     */
    MyChartWebViewFragment getToDoWebViewFragment(PatientContext patientContext, Context context, String todoItemOrgId,
                                                  String todoItemCssTheme, int type);

    /**
     * Opens the To-Do WebView.
     *
     * @param patientContext The to-do item to open.
     * @param context        Current context to launch the Intent from.
     * @param todoItemOrgId          The ingredient to identify the instance.
     * @param todoItemCssTheme     The Web link to be opened.
     * @param isOnlineAccess Optional field to specify online access.
     */
    void openToDoWebPage(PatientContext patientContext, Context context, String todoItemOrgId, String todoItemCssTheme,
                                boolean isOnlineAccess);

}
