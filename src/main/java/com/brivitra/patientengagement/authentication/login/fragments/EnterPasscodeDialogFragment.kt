/*
 * Builds a numeric password dialog. When the user taps sign in, it finds the organization in the
 * cached phonebook and lets the hosting app check the passcode. It then either starts a device
 * token login or shows a toast for the failure code. The org id and button tint travel as fragment
 * arguments, so they survive recreation.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.core.utilities.ToastUtil
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager
import epic.mychart.android.library.utilities.DeviceSettingsStore

/** Asks for the device passcode and signs in to the organization with it. */
class EnterPasscodeDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set by getInstance; a missing org id leaves the phonebook lookup below with no match.
        val orgId = requireArguments().getString(ARG_ORG_ID)
        val field = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.wp_login_passcode_hint)
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.wp_login_passcode_title)
            .setView(field)
            .setPositiveButton(R.string.wp_login_sign_in) { _, _ ->
                val entry = PhonebookManager.getCachedPhonebook()?.entries?.firstOrNull { it.orgId.equals(orgId, true) }
                val host = authHostingApi
                // A missing phonebook entry or a missing hosting app is treated as passcode login
                // not set up, without asking the host.
                val result = if (entry != null && host != null) host.tryPasscodeLogin(requireContext(), entry.orgId, field.text.toString()) else DeviceSettingsStore.PASSCODE_LOGIN_NOT_SET_UP
                // The null checks are repeated so the login call gets a non-null entry and host;
                // SUCCESS can only occur when both existed.
                if (result == DeviceSettingsStore.PASSCODE_LOGIN_SUCCESS && entry != null && host != null) {
                    LoginHelper.performDeviceTokenLogin(OrganizationLogin(entry), host.getDeviceTokenLoginUsername(entry.orgId), host.getDeviceLoginToken(entry.orgId), false)
                } else {
                    // INCORRECT and LOCKED_OUT get their own messages; every other code, including
                    // NOT_SET_UP, shows the not-set-up message.
                    val message = when (result) {
                        DeviceSettingsStore.PASSCODE_LOGIN_INCORRECT -> R.string.wp_login_passcode_incorrect
                        DeviceSettingsStore.PASSCODE_LOGIN_LOCKED_OUT -> R.string.wp_login_passcode_locked_out
                        else -> R.string.wp_login_passcode_not_set_up
                    }
                    ToastUtil.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        val tint = requireArguments().getInt(ARG_TINT)
        // The positive button exists only once the dialog is shown, so the tint is applied in the
        // show listener.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(tint) }
        return dialog
    }

    companion object {
        private const val ARG_TINT = "tintColor"
        private const val ARG_ORG_ID = "orgId"

        @JvmStatic
        fun getInstance(tintColor: Int, orgId: String): EnterPasscodeDialogFragment =
            EnterPasscodeDialogFragment().apply { arguments = Bundle().apply { putInt(ARG_TINT, tintColor); putString(ARG_ORG_ID, orgId) } }
    }
}
