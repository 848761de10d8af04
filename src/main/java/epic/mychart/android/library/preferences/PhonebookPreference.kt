/*
 * Turns a click into a choice of phonebook server. The dialog lists each known server as its label
 * over its URL. The chosen server's URL is written as the custom server URL, the custom server is
 * switched on, and listeners are told the phonebook changed.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager

/**
 * The internal phonebook row: a click lists the known phonebook servers
 * ([PreferenceCatalog.getOrgInfoServers]); the one picked becomes the custom server URL and the
 * custom server is turned on, so the organizations are loaded from that phonebook.
 */
class PhonebookPreference(
    key: MyChartPreference,
    resId: Int,
    subtitleResId: Int? = null,
    showInList: Boolean = true,
    isEnabled: Boolean = true,
    isAvailable: Boolean = true
) : ActionPreference(key, resId, subtitleResId, showInList, isEnabled, isAvailable) {

    override fun handleClick(context: Context) {
        // One list feeds both the dialog's items and the lookup by which, so index which always
        // names the server that was shown.
        val servers = PreferenceCatalog.getOrgInfoServers()
        AlertDialog.Builder(context)
            .setTitle(R.string.wp_preferences_phonebook_title)
            .setItems(servers.map { "${it.label}\n${it.url}" }.toTypedArray()) { _, which ->
                selectServer(context, servers[which])
            }
            .setNegativeButton(R.string.wp_generic_cancel, null)
            .show()
    }

    /** Points the app at [server]'s phonebook. */
    private fun selectServer(context: Context, server: OrgInfoServer) {
        val manager = MyChartManager.getMyChartManager()
        // The URL is set before the custom server is turned on and before the change is broadcast,
        // so whatever reacts sees the new URL.
        manager.customServerUrlValue = server.url
        manager.setCustomServerEnabled(context, true)
        MyChartManager.broadcastInternalPhonebookChanged(context)
    }
}
