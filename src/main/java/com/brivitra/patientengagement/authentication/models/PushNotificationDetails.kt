/*
 * A mutable holder whose two fields stay null until set, so notEmpty is false for an untouched
 * instance.
 */
package com.brivitra.patientengagement.authentication.models

/**
 * The push notification a sign-in was started from, as the server reports it in the login
 * response: the notification's id and the account it is about.
 */
class PushNotificationDetails {
    var notificationId: String? = null
    var accountId: String? = null

    /** Whether the server reported any detail of a notification. */
    fun notEmpty(): Boolean = !notificationId.isNullOrBlank() || !accountId.isNullOrBlank()
}
