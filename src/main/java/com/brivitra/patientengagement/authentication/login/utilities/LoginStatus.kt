/*
 * Maps the numeric login result codes from the authentication service to named outcomes. Gson
 * reads a code through each constant's @SerializedName string, and code holding a raw Int converts
 * it through getEnum. Codes are not contiguous: there is a gap after 16 and jumps to 40, 50, 60
 * and the 4001–4006 range.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.google.gson.annotations.SerializedName

enum class LoginStatus(private val rawValue: Int) {
    @SerializedName("1")
    Success(1),

    @SerializedName("2")
    Failed(2),

    @SerializedName("3")
    PasswordExpired(3),

    @SerializedName("4")
    LoginInactive(4),

    @SerializedName("5")
    LoginDeleted(5),

    @SerializedName("6")
    LoginExpired(6),

    @SerializedName("7")
    UnauthorizedWebsite(7),

    @SerializedName("8")
    NonHomeAccess(8),

    @SerializedName("9")
    ReHomeOrMergeInProgress(9),

    @SerializedName("10")
    RemotelyAuthorized(10),

    @SerializedName("11")
    RemoteAuthorizationFailed(11),

    @SerializedName("12")
    RemoteProxyLogin(12),

    @SerializedName("13")
    RemoteProxySelfLogin(13),

    @SerializedName("14")
    PointerMisMatch(14),

    @SerializedName("15")
    ProxyOnly(15),

    @SerializedName("16")
    MaxAttemptsExceeded(16),

    @SerializedName("18")
    RequestForEncryptedPassword(18),

    @SerializedName("40")
    RedirectToHome(40),

    @SerializedName("50")
    LoginServerError(50),

    @SerializedName("60")
    AppVersionTooLow(60),

    @SerializedName("4001")
    SecondaryLoginUnknownError(4001),

    @SerializedName("4002")
    SecondaryLoginInvalidAuthToken(4002),

    @SerializedName("4003")
    SecondaryLoginPasswordChanged(4003),

    @SerializedName("4004")
    SecondaryLoginDeviceInActive(4004),

    @SerializedName("4005")
    SecondaryLoginDeviceNotFound(4005),

    @SerializedName("4006")
    SecondaryLoginDisabledByOrganization(4006);

    companion object {
        /**
         * Scans the entries in order. An unknown code such as 17 or 0 matches nothing and falls
         * back to LoginServerError instead of throwing, so callers always get a non-null status.
         */
        fun getEnum(value: Int): LoginStatus {
            return entries.firstOrNull { it.rawValue == value } ?: LoginServerError
        }
    }
}
