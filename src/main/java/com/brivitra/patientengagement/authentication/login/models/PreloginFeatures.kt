/*
 * Answers membership in the set given at construction; nothing here changes that set, and any
 * feature it lacks reads as off.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * The prelogin features an organization has turned on.
 */
class PreloginFeatures(private val availableFeatures: Set<SupportedPreloginFeatures>) {

    fun isPreloginFeatureAvailable(feature: SupportedPreloginFeatures): Boolean = feature in availableFeatures
}
