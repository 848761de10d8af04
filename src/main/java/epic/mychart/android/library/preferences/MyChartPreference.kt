/*
 * Defines the keys that every preference class branches on in its when expressions, so action,
 * toggle and custom-value preferences share one key space. Each class handles only the keys it
 * matches and ignores the rest.
 */
package epic.mychart.android.library.preferences

/**
 * Enum that defines the keys for each of the possible MyChart preference options.
 */
enum class MyChartPreference {
    EnableScreenShots,
    About,
    EnableCustomServer,
    CustomServerAddress,
    CustomLocale,
    ToolTips,
    AllowAllLocales,
    EnableSearch,
    EnableHealthDataDebugSwitch,
    EnableHealthConnectSwitch,
    EnableWebViewCache,
    ClearWebViewCache,
    ClearRamWebViewCache,
    ClearDiscWebViewCache,
    InternalPhonebook,
    EnableSiteWideThemeOverrides,
    OpenSiteWideThemeEditor,
    AppReviewMode,
    DemoMode,
    SaveUsernameDisabled,
    UseLegacyAuthentication,
    DisableLoggingOfMismatchedResponses,
    /**
     * ActionPreference, TogglePreference and CustomValuePreference have no branch for the four
     * DocumentUpdate keys, so they take their else defaults.
     */
    DocumentUpdateLastEulaConsentInstant,
    DocumentUpdateLastEulaUpdateInstantOverride,
    DocumentUpdateLastPrivacyPolicyConsentInstant,
    DocumentUpdateLastPrivacyPolicyUpdateInstantOverride
}
