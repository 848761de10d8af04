/*
 * Holds the static content of the preference screens: a list of configuration servers and two
 * lists of preference sections, each section pairing a title resource with typed preference
 * entries. The getters hand out these three lists, built once when the class is initialized. The
 * four date entries at the end of the full catalog differ from the rest: instead of only naming a
 * stored preference, each carries a read function and a write function that go through the
 * onboarding component API. That API is fetched on every read or write, so no order of setup is
 * needed beyond having it registered before the screen uses it.
 */
package epic.mychart.android.library.preferences;

import static kotlin.collections.CollectionsKt.listOf;

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.preferences.date.DatePreference;

import java.util.List;

import kotlin.Unit;

/**
 * Holds only static fields and static getters; it is declared abstract, so it cannot be
 * instantiated.
 */
public abstract class PreferenceCatalog {

    /**
     * Six servers, each pairing a short environment label with the address of a configuration XML
     * file. The list keeps this order, so anything that shows the servers shows QA first and
     * Floaters last. Two entries carry a production label, one of them named as a backup.
     */
    private static final List<OrgInfoServer> OrgInfoServers = listOf(
            new OrgInfoServer("QA", "https://test-config.example/orginfo-qa.xml"),
            new OrgInfoServer("Dev", "https://test-config.example/orginfo-dev.xml"),
            new OrgInfoServer("Staging", "https://test-config.example/orginfo-staging.xml"),
            new OrgInfoServer("Prod", "https://prod-config2.example/app/orginfo.xml"),
            new OrgInfoServer("ProdBackup", "https://prod-config1.example/app/orginfo.xml"),
            new OrgInfoServer("Floaters", "https://test-config.example/pb.xml")
    );

    /**
     * This is a reduced catalog. Its sections, titles and entries are a subset of AllSections in
     * the same order. Shared entries are declared twice rather than shared, so a change to one
     * entry's title, description or flags here must be repeated in AllSections to keep the two in
     * step. Every entry in both lists passes true for all three trailing flags. The third
     * argument is null where an entry has no description resource, so each preference type has to
     * accept a null there.
     */
    private static final List<PreferenceSection> BasicSections = listOf(
            new PreferenceSection(
                    R.string.wp_preferences_generaltitle,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableScreenShots,
                                    R.string.wp_preferences_screenshots_title,
                                    R.string.wp_preferences_screenshots,
                                    true, true, true),
                            new TogglePreference(
                                    MyChartPreference.SaveUsernameDisabled,
                                    R.string.wp_preferences_save_username_disabled_title,
                                    null,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.About,
                                    R.string.wp_menu_about,
                                    null,
                                    true, true, true))),
            new PreferenceSection(
                    R.string.wp_preferences_testingheadertitle,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableCustomServer,
                                    R.string.wp_preferences_customserver_switch_title,
                                    R.string.wp_preferences_customserver_switch_summary,
                                    true, true, true),
                            new CustomValuePreference(
                                    MyChartPreference.CustomServerAddress,
                                    R.string.wp_preferences_customserver_title,
                                    R.string.wp_preferences_testingsummary,
                                    true, true, true))),
            new PreferenceSection(
                    R.string.wp_preferences_app_mode_settings_section_title,
                    listOf(new TogglePreference(
                            MyChartPreference.AppReviewMode,
                            R.string.wp_preferences_app_review_mode_switch_title,
                            null,
                            true, true, true),
                    	new TogglePreference(
                            MyChartPreference.DemoMode,
                            R.string.wp_preferences_demo_mode_switch_title,
                            null,
                            true, true, true)
                    )));

    /**
     * The full catalog has six sections with 9, 5, 4, 2, 2 and 4 entries, 26 in all. Its first,
     * second and fifth sections repeat BasicSections' three sections and extend them; the webview
     * cache, site-wide theme and document update sections appear only here. Unlike the other
     * entries, each DatePreference takes two extra arguments after the flags: a no-argument
     * function that reads the current instant and a one-argument function that stores a new one.
     */
    private static final List<PreferenceSection> AllSections = listOf(
            new PreferenceSection(
                    R.string.wp_preferences_generaltitle,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableScreenShots,
                                    R.string.wp_preferences_screenshots_title,
                                    R.string.wp_preferences_screenshots,
                                    true, true, true),
                            new TogglePreference(
                                    MyChartPreference.SaveUsernameDisabled,
                                    R.string.wp_preferences_save_username_disabled_title,
                                    null,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.About,
                                    R.string.wp_menu_about,
                                    null,
                                    true, true, true),
            new CustomValuePreference(
                    MyChartPreference.CustomLocale,
                    R.string.wp_preferences_custom_locale_title,
                    R.string.wp_preferences_custom_locale_description,
                    true, true, true),
            new ActionPreference(
                    MyChartPreference.ToolTips,
                    R.string.wp_preferences_tool_tips_title,
                    R.string.wp_preferences_tool_tips_description,
                    true, true, true),
            new TogglePreference(
                    MyChartPreference.AllowAllLocales,
                    R.string.wp_preferences_allow_all_locales_title,
                    R.string.wp_preferences_allow_all_locales_description,
                    true, true, true),
                    new TogglePreference(
                                    MyChartPreference.EnableSearch,
                                    R.string.wp_preferences_enable_search_title,
                                    R.string.wp_preferences_enable_search_description,
                                    true, true, true),
                    new TogglePreference(
                                    MyChartPreference.UseLegacyAuthentication,
                                    R.string.wp_preferences_headless_auth_switch_title,
                                    R.string.wp_preferences_headless_auth_switch_summary,
                                    true, true, true),
                    new TogglePreference(
                                    MyChartPreference.DisableLoggingOfMismatchedResponses,
                                    R.string.wp_preferences_headless_auth_error_logging_title,
                                    R.string.wp_preferences_headless_auth_error_logging_summary,
                                    true, true, true)
            )),
            new PreferenceSection(
                    R.string.wp_preferences_testingheadertitle,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableCustomServer,
                                    R.string.wp_preferences_customserver_switch_title,
                                    R.string.wp_preferences_customserver_switch_summary,
                                    true, true, true),
                            new CustomValuePreference(
                                    MyChartPreference.CustomServerAddress,
                                    R.string.wp_preferences_customserver_title,
                                    R.string.wp_preferences_testingsummary,
                                    true, true, true),
                            new PhonebookPreference(
                                    MyChartPreference.InternalPhonebook,
                                    R.string.wp_preferences_phonebook_title,
                                    R.string.wp_preferences_customphonebook_hint,
                                    true, true, true),
                            new TogglePreference(
                                    MyChartPreference.EnableHealthDataDebugSwitch,
                                    R.string.wp_preferences_health_data_debug_switch_title,
                                    R.string.wp_preferences_health_data_debug_switch_summary,
                                    true, true, true),
                            new TogglePreference(
                                    MyChartPreference.EnableHealthConnectSwitch,
                                    R.string.wp_preferences_health_connect_switch_title,
                                    R.string.wp_preferences_health_connect_switch_summary,
                                    true, true, true))),
            new PreferenceSection(
                    R.string.wp_preferences_webview_cache_title,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableWebViewCache,
                                    R.string.wp_preferences_enable_webview_cache_title,
                                    R.string.wp_preferences_enable_webview_cache_description,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.ClearWebViewCache,
                                    R.string.wp_preferences_clear_webview_cache_title,
                                    R.string.wp_preferences_clear_webview_cache_description,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.ClearRamWebViewCache,
                                    R.string.wp_preferences_clear_ram_webview_cache_title,
                                    R.string.wp_preferences_clear_ram_webview_cache_description,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.ClearDiscWebViewCache,
                                    R.string.wp_preferences_clear_disc_webview_cache_title,
                                    R.string.wp_preferences_clear_disc_webview_cache_description,
                                    true, true, true)
                    )
            ),
            new PreferenceSection(
                    R.string.wp_preferences_site_wide_theme,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.EnableSiteWideThemeOverrides,
                                    R.string.wp_preferences_site_wide_theme_enable_title,
                                    R.string.wp_preferences_site_wide_theme_enable_description,
                                    true, true, true),
                            new ActionPreference(
                                    MyChartPreference.OpenSiteWideThemeEditor,
                                    R.string.wp_preferences_site_wide_theme_title,
                                    R.string.wp_preferences_site_wide_theme_description,
                                    true, true, true)
                    )),
            new PreferenceSection(
                    R.string.wp_preferences_app_mode_settings_section_title,
                    listOf(
                            new TogglePreference(
                                    MyChartPreference.AppReviewMode,
                                    R.string.wp_preferences_app_review_mode_switch_title,
                                    null,
                                    true, true, true),
                            new TogglePreference(
                                    MyChartPreference.DemoMode,
                                    R.string.wp_preferences_demo_mode_switch_title,
                                    null,
                                    true, true, true)
                            )),
            new PreferenceSection(
                    R.string.wp_preferences_document_update_group_title,
                    listOf(
                            new DatePreference(
                                    MyChartPreference.DocumentUpdateLastEulaConsentInstant,
                                    R.string.wp_preferences_last_eula_consent_instant_title,
                                    R.string.wp_preferences_last_eula_consent_instant_description,
                                    true, true, true,
                                    () -> {
                                        // The onboarding API is looked up inside the lambda, not
                                        // once when this static list is built, so a component
                                        // registered after the class is initialized is still
                                        // reached on later reads.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // With no onboarding API registered the read gives null,
                                        // so the preference gets the same value it would get for
                                        // an instant that was never set.
                                        return api != null ? api.getLastEulaConsentInstant() : null;
                                    },
                                    value -> {
                                        // The write side repeats the lookup, so a read and a later
                                        // write can each run against whichever API is registered
                                        // at that moment.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // When the API is absent the new value is dropped without
                                        // any error or feedback, so the entry can look edited
                                        // while nothing was stored.
                                        if (api != null) api.setLastEulaConsentInstant(value);
                                        // A Java lambda that implements a Kotlin function declared
                                        // to return Unit must return Unit.INSTANCE itself; Kotlin
                                        // would add this implicitly, Java does not.
                                        return Unit.INSTANCE;
                                    }),
                            new DatePreference(
                                    MyChartPreference.DocumentUpdateLastEulaUpdateInstantOverride,
                                    R.string.wp_preferences_last_eula_update_instant_override_title,
                                    R.string.wp_preferences_last_eula_update_instant_override_description,
                                    true, true, true,
                                    () -> {
                                        // Same read pattern as the consent entry above, but aimed
                                        // at the override for the last EULA update instant, a
                                        // separate value from the consent instant.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // A null here likewise covers both a missing API and an
                                        // override that was never set.
                                        return api != null ? api.getLastEulaUpdateInstantOverride() : null;
                                    },
                                    value -> {
                                        // Lookup is again done per call; copying this entry for a
                                        // new date field needs both lambdas changed to the
                                        // matching getter and setter pair.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // Stores the override only when the API exists; a
                                        // mismatched setter here would write one date field while
                                        // the read side shows another.
                                        if (api != null) api.setLastEulaUpdateInstantOverride(value);
                                        // Required Unit return for the Kotlin function type, as in
                                        // the other write lambdas.
                                        return Unit.INSTANCE;
                                    }),
                            new DatePreference(
                                    MyChartPreference.DocumentUpdateLastPrivacyPolicyConsentInstant,
                                    R.string.wp_preferences_last_privacy_policy_consent_instant_title,
                                    R.string.wp_preferences_last_privacy_policy_consent_instant_description,
                                    true, true, true,
                                    () -> {
                                        // Privacy policy counterpart of the EULA consent entry; it
                                        // reads the last privacy policy consent instant through
                                        // the same optional API.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // Returns null both when the component is missing and when
                                        // no consent instant is stored.
                                        return api != null ? api.getLastPrivacyPolicyConsentInstant() : null;
                                    },
                                    value -> {
                                        // Fresh lookup per write, so a component replaced at
                                        // runtime receives the value.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // Skipped silently when the API is missing, so the stored
                                        // consent instant stays unchanged.
                                        if (api != null) api.setLastPrivacyPolicyConsentInstant(value);
                                        // Explicit Unit return needed by the Kotlin function type.
                                        return Unit.INSTANCE;
                                    }),
                            new DatePreference(
                                    MyChartPreference.DocumentUpdateLastPrivacyPolicyUpdateInstantOverride,
                                    R.string.wp_preferences_last_privacy_policy_update_instant_override_title,
                                    R.string.wp_preferences_last_privacy_policy_update_instant_override_description,
                                    true, true, true,
                                    () -> {
                                        // Last of the four date entries; it reads the override for
                                        // the last privacy policy update instant.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // A null result again merges the missing-API case with an
                                        // unset override.
                                        return api != null ? api.getLastPrivacyPolicyUpdateInstantOverride() : null;
                                    },
                                    value -> {
                                        // Looks the API up again on write rather than reusing the
                                        // read lambda's lookup.
                                        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingComponentAPI();
                                        // Passes the chosen value straight to the matching
                                        // override setter when the API exists; otherwise nothing
                                        // is written.
                                        if (api != null) api.setLastPrivacyPolicyUpdateInstantOverride(value);
                                        // Unit return required, as in each write lambda in this
                                        // section.
                                        return Unit.INSTANCE;
                                    })
                    ))
    );

    /**
     * Returns the same list object on every call, not a copy, so every caller shares it.
     */
    public static List<OrgInfoServer> getOrgInfoServers() {
        // The order seen by callers is the declaration order above.
        return OrgInfoServers;
    }

    /**
     * Returns the reduced three-section catalog; a caller choosing between this and getAllSections
     * decides how many entries the screen shows.
     */
    public static List<PreferenceSection> getBasicSections() {
        // Same shared instance on every call; entries that appear in both catalogs are separate
        // objects, so a change to one entry's arguments has to be made in both lists.
        return BasicSections;
    }

    /**
     * Returns the six-section catalog, the only one that includes the webview cache, site-wide
     * theme and document update sections and the date entries with their read and write functions.
     */
    public static List<PreferenceSection> getAllSections() {
        // Built once during class initialization, so the entry objects, including their lambdas,
        // are shared by every screen that reads this list.
        return AllSections;
    }
}
