package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import java.net.HttpURLConnection
import java.net.URL

/**
 * An organization on the login screen: its phonebook entry, the prelogin features it has turned
 * on once they are loaded, and the kind of the last login attempted with it.
 */
class OrganizationLogin(val phonebookEntry: IPEPhonebookEntry) {

    var preloginFeatures: PreloginFeatures? = null

    var lastAttemptType: LoginAttemptType? = null

    val orgId: String
        get() = phonebookEntry.orgId

    /** Told when this org's data changes, e.g. when its login configuration has loaded. */
    var updateListener: IOrganizationUpdateListener? = null

    /**
     * Loads the org's login configuration for the locale from its login configuration URL in the
     * background and keeps the prelogin features it names; then tells [listener] on the main
     * thread. Nothing is loaded when the org has no such URL; a failed load keeps what was there.
     */
    fun loadRemoteResources(context: Context?, locale: String, listener: IOrganizationUpdateListener?) {
        if (listener != null) updateListener = listener
        val configUrl = phonebookEntry.loginConfigUrl?.takeIf { it.isNotBlank() } ?: return
        Thread {
            val features = try {
                val url = Uri.parse(configUrl).buildUpon().appendQueryParameter("locale", locale).build().toString()
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    SupportedPreloginFeatures.values().filter { body.contains(it.name) }.toSet()
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (features != null) preloginFeatures = PreloginFeatures(features)
                updateListener?.onOrgUpdated(this)
            }
        }.start()
    }

    enum class LoginAttemptType {
        Passkey,
        WithCentralPasskey,
        UsernamePassword,
        WithCentralPassword,
        Biometric,
        Passcode,
        Token,
        OAuthToken,
        CentralAccessToken
    }
}
