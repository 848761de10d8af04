/*
 * Implementations handle both answers, one method for accepting and one for declining.
 */
package com.brivitra.patientengagement.core.permissions;

/**
 * Told whether the user accepted the prominent disclosure shown before a permission request.
 */
public interface IOnProminentDisclosuresCompleted {
    void onAccepted();

    void onDeclined();
}
