package com.brivitra.patientengagement.authentication.models

/**
 * Body of the GeneratePasskeyGetParams call: the app, the website and the user's email, when
 * known, whose passkeys may answer.
 */
class GeneratePasskeyGetParamsRequest(
    val brandName: String?,
    val urlScheme: String?,
    val email: String?,
    val websiteName: String?
)
