/*
 * Wraps an organization's phonebook entry for the login screen and adds its remote login
 * configuration once it has loaded. Until then, configuration is the empty default: no login
 * methods, help links, banner text or more-info link. preloginFeatures also stays null, so
 * isLiveOnMyChartCentral is false. loadRemoteResources reads the configuration on a background
 * thread. It then swaps in the new configuration and features together on the main thread and
 * notifies updateListener. Labels, theme, logo and support info read phonebookEntry directly.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPETheme
import com.google.gson.Gson
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import java.net.HttpURLConnection
import java.net.URL

/**
 * An organization on the login screen: its phonebook entry, the prelogin features it has turned
 * on once they are loaded, and the kind of the last login attempted with it.
 */
class OrganizationLogin @JvmOverloads constructor(
    val phonebookEntry: IPEPhonebookEntry,
    /** False for a throwaway login (e.g. MyChart Central's, to open a link): it loads nothing. */
    private val loadsRemoteResources: Boolean = true
) {

    /** The org's login configuration as its server sends it (JSON). */
    private class LoginConfiguration(
        val features: List<String>? = null,
        val loginMethods: List<LoginMethod>? = null,
        val loginFeatures: List<LoginFeature>? = null,
        val infoBannerText: String? = null,
        val infoBannerIsWarning: Boolean = false,
        val moreInfoUrl: String? = null
    )

    /**
     * Replaced whole on the main thread after a successful load and never edited field by field;
     * in the default instance every list is null, and the getters read that as empty.
     */
    private var configuration = LoginConfiguration()

    /**
     * Null until a load succeeds; callers read null as no prelogin features turned on.
     */
    var preloginFeatures: PreloginFeatures? = null

    /**
     * Nothing in this class writes it; it only carries the value its callers set.
     */
    var lastAttemptType: LoginAttemptType? = null

    val orgId: String
        get() = phonebookEntry.orgId

    /** The SSO and other login methods of the login configuration. */
    val loginMethods: List<LoginMethod>
        get() = configuration.loginMethods.orEmpty()

    /** The help links (FAQ, mail, phone) of the login configuration. */
    val loginFeatures: List<LoginFeature>
        get() = configuration.loginFeatures.orEmpty()

    /** The info banner's "more info" page, as a link for the in-app browser, or null. */
    val moreInfoEpicHttp: String?
        get() = configuration.moreInfoUrl?.takeIf { it.isNotBlank() }?.let { "epichttp://internalwebview?url=$it" }

    /** The COVID status shown on the card when the org keeps a prelogin COVID token; null when none is loaded. */
    var preloginCovidLiveModel: LiveModel? = null

    /** The org is MyChart Central itself. */
    val isMyChartCentral: Boolean
        get() = phonebookEntry.preloginConfig?.centralPhonebookEntry?.orgId.equals(orgId, ignoreCase = true)

    /** The org signs its users in with MyChart Central (Epic ID) usernames. */
    val isLiveOnMyChartCentral: Boolean
        get() = !isMyChartCentral && phonebookEntry.preloginConfig?.centralPhonebookEntry != null &&
            preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL) == true

    /**
     * The context is not used. The result is the configuration's banner text as sent, null before
     * a load or when absent.
     */
    fun getInfoBannerText(context: Context): String? = configuration.infoBannerText

    /**
     * True only for a non-blank moreInfoUrl, because moreInfoEpicHttp is null otherwise.
     */
    fun hasMoreInfo(): Boolean = moreInfoEpicHttp != null

    fun isBannerWarning(): Boolean = configuration.infoBannerIsWarning

    /**
     * A label of only whitespace counts as no custom label, which matches the fallback in
     * getUsernameText; for example, a label of "  " shows the app's wp_login_username string.
     */
    fun hasCustomUsernameLabel(): Boolean = !phonebookEntry.loginIdLabelText.isNullOrBlank()

    fun getUsernameText(context: Context): String =
        phonebookEntry.loginIdLabelText?.takeIf { it.isNotBlank() } ?: context.getString(R.string.wp_login_username)

    /**
     * Same rule as the username label: a null or blank password label falls back to
     * wp_login_password.
     */
    fun hasCustomPasswordLabel(): Boolean = !phonebookEntry.loginPwLabelText.isNullOrBlank()

    fun getPasswordText(context: Context): String =
        phonebookEntry.loginPwLabelText?.takeIf { it.isNotBlank() } ?: context.getString(R.string.wp_login_password)

    /**
     * Builds a new LoginTheme from the phonebook entry on each call.
     */
    fun getLoginTheme(context: Context): IPETheme = LoginTheme(context, phonebookEntry)

    fun hasSupportOptions(): Boolean = phonebookEntry.hasSupportInfo()

    /** The org's logo from its brand logo URL, or null when it has none. */
    fun getOrgLogo(context: Context): IImageDataSource? =
        phonebookEntry.brandLogoUrl?.takeIf { it.isNotBlank() }?.let { url -> ICacheableImageDataSource { url } }

    /** Shown login methods, biometrics or a passcode let the user sign in without the password. */
    fun areOtherLoginMethodsAvailable(context: Context): Boolean =
        loginMethods.any { !SamlLoginActivity.shouldHideSamlLoginMethod(it) } ||
            phonebookEntry.isBiometricLoginAvailable(context) || phonebookEntry.hasPasscodeSetUp()

    /** Told when this org's data changes, e.g. when its login configuration has loaded. */
    var updateListener: IOrganizationUpdateListener? = null

    /**
     * Loads the org's login configuration (JSON) for the locale from its login configuration URL in
     * the background and keeps its prelogin features, login methods, help links and banner; then
     * tells [listener] on the main thread. Nothing is loaded when the org has no such URL; a failed
     * load keeps what was there.
     */
    fun loadRemoteResources(context: Context?, locale: String, listener: IOrganizationUpdateListener?) {
        // A null listener keeps the earlier one instead of clearing it, so a later call without a
        // listener still notifies the first.
        if (listener != null) updateListener = listener
        // A throwaway login keeps the listener but loads nothing. Since nothing is posted, the
        // listener is never told.
        if (!loadsRemoteResources) return
        // A null or blank URL also ends here, again without notifying the listener.
        val configUrl = phonebookEntry.loginConfigUrl?.takeIf { it.isNotBlank() } ?: return
        // A plain thread keeps the network read off the main thread, where Android forbids it; the
        // thread is not kept, so a started load cannot be cancelled.
        Thread {
            val loaded = try {
                // appendQueryParameter encodes the locale and keeps any existing query; for
                // example, a URL ending in config?x=1 with locale en-US becomes
                // config?x=1&locale=en-US.
                val url = Uri.parse(configUrl).buildUpon().appendQueryParameter("locale", locale).build().toString()
                // An http or https URL yields an HttpURLConnection; any other scheme fails the
                // cast and is caught below as a failed load.
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // getInputStream throws for an HTTP error status, so error bodies are never
                    // parsed; use closes the reader either way.
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // Gson gives null for an empty body, which is treated like a failure. Keys
                    // missing from the JSON keep the constructor defaults, because a Kotlin class
                    // whose parameters all have defaults gets a no-argument constructor.
                    Gson().fromJson(body, LoginConfiguration::class.java)
                } finally {
                    // Runs even when reading or parsing throws.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception, such as a bad URL, an I/O error, malformed JSON or the wrong
                // connection type, becomes null, so a failed load is silent.
                null
            }
            // Results are applied only on the main thread, so configuration and preloginFeatures
            // change there and nowhere else.
            Handler(Looper.getMainLooper()).post {
                // A failed load keeps the old configuration and features, but the listener below
                // is still told.
                if (loaded != null) {
                    configuration = loaded
                    // Feature names must equal enum constant names exactly, and unknown names are
                    // dropped. For example, ["MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL", "OTHER"]
                    // gives a set holding only the Central feature. Together with a Central entry
                    // in the prelogin config, that makes isLiveOnMyChartCentral true.
                    preloginFeatures = PreloginFeatures(SupportedPreloginFeatures.values().filter { it.name in loaded.features.orEmpty() }.toSet())
                }
                // Reads updateListener when the post runs, so a listener set after the load
                // started is the one told.
                updateListener?.onOrgUpdated(this)
            }
        }.start()
    }

    /**
     * The kind of login last tried; passkey and password each have a separate with-Central
     * variant.
     */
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
