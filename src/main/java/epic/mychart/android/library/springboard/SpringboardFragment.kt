/*
 * Builds the main screen in code each time its view is created: two lines naming the current user
 * and patient, then a column of buttons inside a ScrollView. Each button holds a function that
 * runs on tap and returns an Intent, or null when the feature cannot open. Most of these functions
 * ask the MyChartRef component bridge for a fragment or an intent.
 */
package epic.mychart.android.library.springboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.utilities.ToastUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments.BluetoothConnectionFragment
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AppNavigator
import epic.mychart.android.library.utilities.MyChartRefComponentAPI

/**
 * The main screen after login: the signed-in user and patient, and one button per feature, each
 * opened through the host bridge or the screen that shows it.
 */
class SpringboardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // With no current user the label still shows, with an empty name.
        list.addView(TextView(context).apply { text = getString(R.string.wp_main_signed_in_as, FeatureFlags.getCurrentUser()?.nickname.orEmpty()) })
        list.addView(TextView(context).apply { text = getString(R.string.wp_main_patient, FeatureFlags.getCurrentPatient()?.nickname.orEmpty()) })
        // Null when no component is registered under this key, which makes every bridge button
        // fall through to the unavailable toast.
        val bridge = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, MyChartRefComponentAPI::class.java)
        fun button(label: Int, open: () -> Intent?) = list.addView(Button(context).apply {
            setText(label)
            setOnClickListener {
                // The intent is made at tap time, so the bridge and the text fields are read then;
                // a null result shows the unavailable toast instead.
                open()?.let(::startActivity) ?: ToastUtil.makeText(context, R.string.wp_activity_unavailable, Toast.LENGTH_SHORT).show()
            }
        })
        // Wraps the fragment in a ComponentActivity intent; a null fragment gives null, and so the
        // toast.
        fun screen(fragment: Fragment?) = fragment?.let { ComponentActivity.makeIntent(context, it) }
        // Adds the field to the column before returning it, so each field sits just above the
        // button that reads it.
        fun idField(hint: Int) = EditText(context).apply { setHint(hint); isSingleLine = true }.also { list.addView(it) }

        button(R.string.wp_feature_billing_accounts_list) { screen(bridge?.getPaymentFragment(context, FeatureFlags.getPatientContext())) }
        button(R.string.wp_feature_patient_estimates) { screen(bridge?.getBillingFragment(context)) }
        button(R.string.wp_medications_title) { screen(bridge?.medicationsFragment) }
        button(R.string.wp_health_summary_title) { screen(bridge?.getHealthSummaryFragment(context)) }
        val resultId = idField(R.string.wp_main_test_result_id)
        button(R.string.wp_test_result_detail_title) {
            val title = getString(R.string.wp_test_result_detail_title)
            // A blank ID gives null, and so the toast; otherwise the trimmed ID is passed on.
            resultId.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                bridge?.createTestResultDetailIntent(FeatureFlags.getPatientContext(), null, context, it, title, null, title, title, false)
            }
        }
        val appointmentId = idField(R.string.wp_main_appointment_id)
        button(R.string.wp_main_appointment_details) {
            appointmentId.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                // Passes the current server's orgId, or null when there is no current server.
                bridge?.getAppointmentDetailIntent(FeatureFlags.getPatientContext(), context, it, WebServer.current?.orgId)
            }
        }
        button(R.string.wp_main_account_settings) { screen(AccountSettingsView()) }
        button(R.string.wp_preferences_activity_title) { bridge?.getPreferencesIntent(context) }
        button(R.string.wp_bluetooth_name) { screen(BluetoothConnectionFragment()) }
        list.addView(Button(context).apply {
            setText(R.string.wp_main_log_out)
            // Nothing happens when no application component is found; otherwise the login screen
            // opens from the callback given to logout.
            setOnClickListener { getApplicationComponentAPI()?.logout(context) { AppNavigator.openLoginScreen(context) } }
        })
        // The ScrollView lets the column scroll when its buttons outgrow the screen.
        return ScrollView(context).apply { addView(list) }
    }
}
