package com.brivitra.patientengagement.core.deeplink

/**
 * Where a deep link came from.
 */
sealed class DeepLinkContext {

    /** A push notification the user tapped; its id and the account it is about. */
    data class PushNotification(val notificationId: String?, val accountId: String?) : DeepLinkContext()
}
