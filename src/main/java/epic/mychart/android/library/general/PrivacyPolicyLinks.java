/*
 * Provides the relative path of the privacy policy page and a theme with the app's default
 * branding, for use where no organization's theme applies.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.general.theme.BrandedTheme;

public final class PrivacyPolicyLinks {

    /**
     * The app's own theme: branding resources and the defaults of BrandedColorsMap, with no
     * organization's overrides. It is never given a theme colour.
     */
    private static final BrandedTheme DEFAULT_THEME = new BrandedTheme();

    /** The privacy policy page, relative to the public web pages' base URL. */
    private static final String PRIVACY_POLICY_PATH = "privacy-policy.html";

    private PrivacyPolicyLinks() {
    }

    public static String getPrivacyPolicyPath() {
        return PRIVACY_POLICY_PATH;
    }

    /**
     * Always the same instance, so a change made to it through one caller shows for all.
     */
    public static IPETheme getDefaultTheme() {
        return DEFAULT_THEME;
    }
}
