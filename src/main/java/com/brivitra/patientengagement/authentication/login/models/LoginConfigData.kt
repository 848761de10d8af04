/*
 * Every field is a val with a fixed default, so an unfilled instance reads as an Unknown
 * two-factor status, no trusted devices, no masked email or phone, no password-reset or proxy
 * follow-up, and no SAML token or push details.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.models.PushNotificationDetails

/**
 * The login part of the authenticate response: two-factor requirements, password-reset limits,
 * remote proxy follow-up, the SAML token and the push notification the login came from.
 */
class LoginConfigData {
    /**
     * Stays Unknown unless the response names a status; each value's meaning is given on
     * TwoFactorAuthenticationStatus.
     */
    val twoFactorStatus: TwoFactorAuthenticationStatus = TwoFactorAuthenticationStatus.Unknown

    /** The two-factor destinations, separated by commas. */
    val twoFactorAllowedDestinations: String? = null
    val allowTrustedDevices: Boolean = false
    val maskedEmail: String? = null
    val maskedPhone: String? = null
    val canRedirectToPasswordReset: Boolean = false
    val maxPasswordResetTriesReached: Boolean = false
    val remoteProxyFollowUpRequired: Boolean = false
    val samlToken: String? = null
    val pushNotificationDetails: PushNotificationDetails? = null
}
