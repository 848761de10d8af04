/*
 * Builds a dialog that lists the organization's non-blank support phone, e-mail and FAQ page, each
 * opened by another app when tapped. getInstance checks the cached phonebook first and returns
 * null when the org has no support info. onCreateDialog then reads the same cache again, using the
 * org ID stored in the arguments.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.authentication.R
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager

/** The "Need help?" dialog: the organization's support phone, e-mail and FAQ page. */
class SupportOptionsFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val orgId = requireArguments().getString(ARG_ORG_ID)
        // The org ID matches case-insensitively. No cached phonebook or no match leaves entry null
        // and the option list empty.
        val entry = PhonebookManager.getCachedPhonebook()?.entries?.firstOrNull { it.orgId.equals(orgId, true) }
        val options = listOfNotNull(
            entry?.supportPhoneNumber?.takeIf { it.isNotBlank() }?.let { getString(R.string.wp_login_support_call, it) to Uri.parse("tel:$it") },
            entry?.supportEmail?.takeIf { it.isNotBlank() }?.let { getString(R.string.wp_login_support_email, it) to Uri.parse("mailto:$it") },
            entry?.faqUrl?.takeIf { it.isNotBlank() }?.let { getString(R.string.wp_login_faqs) to Uri.parse(it) }
        )
        // which is the tapped row's index into options, so each label stays paired with its own
        // URI.
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(ARG_TITLE) ?: getString(R.string.wp_login_need_help))
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                startActivity(Intent(Intent.ACTION_VIEW, options[which].second))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_ORG_ID = "orgId"
        private const val ARG_TITLE = "title"

        /** The dialog for the org (with [title], or "Need help?"), or null when the org has no support options. */
        @JvmStatic
        fun getInstance(orgId: String, title: String?): SupportOptionsFragment? {
            val entry = PhonebookManager.getCachedPhonebook()?.entries?.firstOrNull { it.orgId.equals(orgId, true) }
            // A null entry also yields null here, so an unknown org gets no dialog.
            if (entry?.hasSupportInfo() != true) return null
            return SupportOptionsFragment().apply { arguments = Bundle().apply { putString(ARG_ORG_ID, orgId); putString(ARG_TITLE, title) } }
        }
    }
}
