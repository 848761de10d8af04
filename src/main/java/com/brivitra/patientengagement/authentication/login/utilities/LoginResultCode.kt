/*
 * Gives every login outcome a fixed int so it can travel as a plain number, and converts in both
 * directions: getCodeForStatus turns the server's LoginStatus into a code, and fromInt turns a
 * received int back into the enum. The values come in groups with gaps (14 to 19 and 37 to 39
 * belong to no entry), and any int that matches no entry comes back as UNKNOWN.
 */
package com.brivitra.patientengagement.authentication.login.utilities

/**
 * The outcome of a login, carried as an int in the login event broadcast. Every failing
 * [LoginStatus] from the server has its own code.
 */
enum class LoginResultCode(val value: Int) {
    /**
     * This is fromInt's fallback, for example for fromInt(15) or fromInt(-7). getCodeForStatus
     * never returns it.
     */
    UNKNOWN(-1),
    SUCCESS(0),
    /**
     * getCodeForStatus never gives any code from here through EPIC_ID_NO_LINKED_ACCOUNTS (1 to
     * 13).
     */
    GENERIC_ERROR(1),
    EXPIRED_TEST_LIBRARY(2),
    NETWORK_NOT_AVAILABLE(3),
    SERVER_OVERLOAD(4),
    WEBSERVICE_ERROR(5),
    READ_ONLY_SERVER(6),
    MUST_USE_PASSWORD(7),
    PASSWORD_EXPIRED(8),
    MAX_PASSWORD_EXCEEDED_CAN_RESET(9),
    MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(10),
    MAX_PASSWORD_RESET_TRIES_REACHED(11),
    COULD_NOT_AUTHENTICATE_WITH_EPIC_ID(12),
    EPIC_ID_NO_LINKED_ACCOUNTS(13),
    INVALID_CREDENTIALS(20),
    LOGIN_INACTIVE(21),
    LOGIN_DELETED(22),
    LOGIN_EXPIRED(23),
    UNAUTHORIZED_WEBSITE(24),
    NON_HOME_ACCESS(25),
    REHOME_OR_MERGE_IN_PROGRESS(26),
    REMOTE_AUTHORIZATION_FAILED(27),
    REMOTE_PROXY_LOGIN(28),
    REMOTE_PROXY_SELF_LOGIN(29),
    POINTER_MISMATCH(30),
    PROXY_ONLY(31),
    MAX_ATTEMPTS_EXCEEDED(32),
    ENCRYPTED_PASSWORD_REQUIRED(33),
    LOGIN_SERVER_ERROR(34),
    APP_VERSION_TOO_LOW(35),
    REMOTELY_AUTHORIZED(36),
    /**
     * The secondary-login codes start at 40, so 37 to 39 match no entry.
     */
    SECONDARY_LOGIN_UNKNOWN_ERROR(40),
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN(41),
    SECONDARY_LOGIN_PASSWORD_CHANGED(42),
    SECONDARY_LOGIN_DEVICE_INACTIVE(43),
    SECONDARY_LOGIN_DEVICE_NOT_FOUND(44),
    SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION(45);

    companion object {
        /** The code with this value; UNKNOWN for any other. */
        fun fromInt(value: Int): LoginResultCode = entries.find { it.value == value } ?: UNKNOWN

        /** The code a login ends with when the server answers [status]. */
        fun getCodeForStatus(status: LoginStatus): LoginResultCode = when (status) {
            // The when has no else branch, so a new LoginStatus value stops this from compiling
            // until it is given a code here.
            LoginStatus.Success -> SUCCESS
            LoginStatus.RemotelyAuthorized -> REMOTELY_AUTHORIZED
            // A plain Failed answer is reported as INVALID_CREDENTIALS, value 20.
            LoginStatus.Failed -> INVALID_CREDENTIALS
            LoginStatus.PasswordExpired -> PASSWORD_EXPIRED
            LoginStatus.LoginInactive -> LOGIN_INACTIVE
            LoginStatus.LoginDeleted -> LOGIN_DELETED
            LoginStatus.LoginExpired -> LOGIN_EXPIRED
            LoginStatus.UnauthorizedWebsite -> UNAUTHORIZED_WEBSITE
            LoginStatus.NonHomeAccess -> NON_HOME_ACCESS
            LoginStatus.ReHomeOrMergeInProgress -> REHOME_OR_MERGE_IN_PROGRESS
            LoginStatus.RemoteAuthorizationFailed -> REMOTE_AUTHORIZATION_FAILED
            LoginStatus.RemoteProxyLogin -> REMOTE_PROXY_LOGIN
            LoginStatus.RemoteProxySelfLogin -> REMOTE_PROXY_SELF_LOGIN
            LoginStatus.PointerMisMatch -> POINTER_MISMATCH
            LoginStatus.ProxyOnly -> PROXY_ONLY
            LoginStatus.MaxAttemptsExceeded -> MAX_ATTEMPTS_EXCEEDED
            LoginStatus.RequestForEncryptedPassword -> ENCRYPTED_PASSWORD_REQUIRED
            // Two statuses share one code, so a receiver of LOGIN_SERVER_ERROR (34) can't tell
            // RedirectToHome from LoginServerError.
            LoginStatus.RedirectToHome, LoginStatus.LoginServerError -> LOGIN_SERVER_ERROR
            LoginStatus.AppVersionTooLow -> APP_VERSION_TOO_LOW
            LoginStatus.SecondaryLoginUnknownError -> SECONDARY_LOGIN_UNKNOWN_ERROR
            LoginStatus.SecondaryLoginInvalidAuthToken -> SECONDARY_LOGIN_INVALID_AUTH_TOKEN
            LoginStatus.SecondaryLoginPasswordChanged -> SECONDARY_LOGIN_PASSWORD_CHANGED
            LoginStatus.SecondaryLoginDeviceInActive -> SECONDARY_LOGIN_DEVICE_INACTIVE
            LoginStatus.SecondaryLoginDeviceNotFound -> SECONDARY_LOGIN_DEVICE_NOT_FOUND
            LoginStatus.SecondaryLoginDisabledByOrganization -> SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION
        }
    }
}
