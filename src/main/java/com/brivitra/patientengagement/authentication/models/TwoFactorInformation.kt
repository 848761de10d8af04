package com.brivitra.patientengagement.authentication.models

/**
 * What the two-factor screens offer the user: the destinations a code may be sent to, whether the
 * device may be remembered as trusted, and the masked email address and phone number to show.
 */
class TwoFactorInformation(
    val destinations: Array<String>,
    val allowTrustedDevices: Boolean,
    val maskedEmail: String?,
    val maskedPhone: String?
)
