/*
 * Implementations handle either outcome of that request through the two methods.
 */
package com.brivitra.patientengagement.core.pushnotifications;

/**
 * Told the result of turning on detailed push notifications.
 */
public interface IEnableDetailedPushCallback {

    void onSuccess();

    void onFailure();
}
