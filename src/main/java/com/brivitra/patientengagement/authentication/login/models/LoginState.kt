/*
 * Each flag starts false and nothing in this class sets it, so the login flow that owns the
 * instance marks each step done. A fresh instance is needed for every login response, or an
 * earlier response's flags would skip steps for the new one.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * The steps of the post-login chain that have already run for one login response, so re-entering
 * the chain skips them.
 */
class LoginState {
    var hasSessionBeenCleared = false
    var isCustomStringsLoadingDone = false
    var isBrandingSettingsLoadedDone = false
    var twoFactorSuccessful = false
    var passwordExpiredSuccessful = false
    var isGetPatientAccessDone = false
    var isPreloadPatientAndUserImagesDone = false
    var termsAndConditionsSuccessful = false
    var fullPatientAccessDone = false
    var isMyChartRefAsyncLoginDone = false
    var secondaryLoginSetupSuccessful = false
    var pushNotificationSetupSuccessful = false
    var oidcFederatedLogoutRequested = false
}
