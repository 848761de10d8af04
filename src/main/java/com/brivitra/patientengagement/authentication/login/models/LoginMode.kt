/*
 * Chooses how an organization card offers sign-in, and finds the org's Central phonebook entry.
 * getLoginMode checks its cases in order, so the first match wins. getMyChartCentralDxoId builds
 * on getMyChartCentralPhonebookEntry. Both give null when the org is not Central and has no
 * prelogin config or no Central entry, and the DXO helper also gives null for a null org.
 */
package com.brivitra.patientengagement.authentication.login.models

/** What an organization card shows for signing in. */
sealed class LoginMode {
    /** Username and password fields. */
    object UsernamePassword : LoginMode()

    /** The other login methods (SSO buttons, biometrics, passcode, passkey). */
    object Secondary : LoginMode()

    /** One username field that is looked up to choose between EpicID and Local. */
    object OneField : LoginMode()

    /** Password for the MyChart Central (Epic ID) username. */
    object EpicID : LoginMode()

    /** Password for the organization's own username. */
    object Local : LoginMode()

    /** No way to sign in is shown. */
    object HideAll : LoginMode()
}

/** An e-mail address; such usernames are looked up at MyChart Central. */
val EmailRegex = Regex("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/** MyChart Central's phonebook entry for the org: the org's own entry when it is Central. */
internal fun getMyChartCentralPhonebookEntry(org: OrganizationLogin): com.brivitra.patientengagement.core.session.IPEPhonebookEntry? =
    if (org.isMyChartCentral) org.phonebookEntry else org.phonebookEntry.preloginConfig?.centralPhonebookEntry

/** The id under which the org's MyChart Central login info is saved: Central's DXO id. */
internal fun getMyChartCentralDxoId(org: OrganizationLogin?): String? =
    org?.let { getMyChartCentralPhonebookEntry(it)?.dxoId }

/**
 * The mode a card starts in: the username field for orgs on MyChart Central, else username and
 * password when the org allows them, else its other login methods, else nothing.
 */
internal fun getLoginMode(org: OrganizationLogin?, context: android.content.Context): LoginMode = when {
    // A null org hides every sign-in control; no other check runs.
    org == null -> LoginMode.HideAll
    // Checked before username and password, so a Central org, or one live on Central, starts in
    // OneField even when it allows passwords. isLiveOnMyChartCentral stays false until the org's
    // prelogin features have loaded, so such an org reads as UsernamePassword or Secondary before
    // then.
    org.isMyChartCentral || org.isLiveOnMyChartCentral -> LoginMode.OneField
    org.phonebookEntry.isUsernamePasswordLoginAllowed -> LoginMode.UsernamePassword
    // Reached only when username and password are not allowed. SAML methods that are to be hidden
    // don't count here, but biometrics or a set-up passcode do.
    org.areOtherLoginMethodsAvailable(context) -> LoginMode.Secondary
    else -> LoginMode.HideAll
}
