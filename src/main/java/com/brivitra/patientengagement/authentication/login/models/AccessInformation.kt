package com.brivitra.patientengagement.authentication.login.models

/**
 * The security points (enabled features) the server grants a user or patient access.
 */
data class AccessInformation(
    val enabledFeatures: List<String> = emptyList()
)
