/*
 * Describes one organization the app can sign in to and answers the login, branding, locale and
 * feature questions that prelogin and homepage code asks about it. Instances come from the
 * branded-app factory reading string, bool, color and drawable resources, the custom-server
 * factory, the phonebook XML parser, or the parcel constructor, which restores only the fields
 * writeToParcel writes and in the same order. Most switches live as text in the raw options map;
 * the getters for them parse a key on first call and keep the result in a field, so the map must
 * be filled before they run. Static fields hold the active organization (current), a cached
 * branded instance, and three overrides that force that instance to be rebuilt. Saved usernames
 * and central login data live in preference keys derived from the org ID or another identifier,
 * and equality and hashing use the org ID alone.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2014;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2015;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2020;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2021;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2023;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2025;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.GenericUtils;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings;
import com.brivitra.patientengagement.core.locales.Language;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;
import com.brivitra.patientengagement.core.search.ISearchable;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookEntryList;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.general.PrivacyPolicyLinks;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.locales.LocaleListSource;
import epic.mychart.android.library.locales.WebServerLocaleSource;
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager;
import epic.mychart.android.library.utilities.AppNavigator;
import epic.mychart.android.library.utilities.BiometricHelper;
import epic.mychart.android.library.utilities.DeviceSettingsStore;
import epic.mychart.android.library.utilities.NotificationStatusHelper;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.RegistrationHelper;
import epic.mychart.android.library.utilities.ServiceResponseParser;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An organization entry built from phonebook XML (parseFromXml), from branding resources
 * (getBrandedServer), from a user-entered custom server, or from a parcel. Identity is the org ID
 * alone. Many getters read the raw options map once and cache the result, so options must be
 * complete before those getters are first called.
 */
public class WebServer implements IParcelable, IPEOrganization, IPEPhonebookEntry, ISearchable {

    /**
     * Kind of server the saved custom-server URL names: getCustomServerTypeForUrl picks PHONEBOOK
     * when the URL's last path segment ends in .xml, WEBSERVER for any other non-blank URL, and
     * NONE for a blank one.
     */
    public enum CustomServerType { CUSTOM_SERVER_NONE, CUSTOM_SERVER_WEBSERVER, CUSTOM_SERVER_PHONEBOOK }

    enum CustomerSearchRank { NO_MATCH, EXACT_MATCH, FULL_WORD_MATCH, PARTIAL_WORD_MATCH }

    /**
     * Starts as Unknown; the parcel constructor restores it from its int value, and getTechnology
     * maps a null back to Unknown.
     */
    private WebServerTechnology technology = WebServerTechnology.Unknown;

    private String orgId;
    private String dxoId;
    private String organizationName;
    private String myChartBrandName;
    private String websiteName;
    private String country;
    private String locations;
    private String url;
    private String imageHandle;
    private String supportPhoneNumber;
    private String supportEmail;
    private String faqUrl;
    private String centralIcBaseUrl;
    private String loginIdLabel;
    private String loginPwLabel;
    /**
     * Raw key/value settings held as text. parseFromXml's ArrayOfOptions block, the branded and
     * custom factories, or the parcel fill it. The code reads upper-case keys, and several getters
     * cache what they parse from here, so later edits to the map are not seen by a getter that has
     * already run.
     */
    private HashMap options = new HashMap();
    /**
     * Set from the USENEWHOMEPAGE option or a branding bool; both isHomePageEnabled and the
     * HOME_PAGE feature check read it, and it travels in the parcel's flag array.
     */
    private boolean useNewHomepage = false;
    /**
     * Starts as a default theme. setThemeIfAllowed swaps it only when forced or when the current
     * one is not customized, and the parcel restores it by serialization.
     */
    private BrandedTheme theme = new BrandedTheme();

    //region Locale Configuration
    private PELocale primaryLocale;
    /**
     * Set from the FORMATTERLOCALEOVERRIDE option during parsing or from the branding override
     * resource; stays null when neither supplies a value.
     */
    private PELocale formatterLocale;
    /**
     * Null until initLocaleSettings or setLocaleSettings runs; while null, the locale getters
     * return the fallback locale, an empty list or null instead of delegating.
     */
    private LocaleSettings localeSettings;
    //endregion

    //region Internal Fields
    private String loginImageUrl = null;
    /**
     * Zero means not yet computed: getLoginBgColor then parses the LOGINBGCOLOR option or falls
     * back to white. A parsed value of exactly zero is therefore parsed again on every call.
     */
    private int loginBgColor = 0;
    /**
     * Same zero-means-unset rule as loginBgColor, using THEMECOLOR; setThemeIfAllowed applies this
     * value to each theme it installs.
     */
    private int themeColor = 0;
    /**
     * Null means not yet read; getDefaultColor fills it from the DEFAULTCOLOR option or zero.
     */
    private Integer defaultColor;

    /**
     * Assigned only by the branded factory from the branding login URL resource, and not parceled,
     * so getLoginUrl returns null for phonebook and custom servers.
     */
    private String loginUrl;
    /**
     * Cache behind getAllowedDomains. The branded factory fills it directly; otherwise it is built
     * once from PRELOGINALLOWEDHOSTS and then returned as is.
     */
    private ArrayList allowedHosts;
    /**
     * Each of these three URLs is null until its getter runs, then holds the resolved option value
     * or an empty string.
     */
    private String signupUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;

    /**
     * Bitmaps are held in memory only and are not written to the parcel, so an unparceled copy has
     * no banner or logo until one is set or lazily loaded.
     */
    private Bitmap loginBanner;
    /**
     * Null until getBrandLogoUrl first reads BRANDLOGOURL; that method can also overwrite it with
     * a path built from the theme and the current user.
     */
    private String brandLogoUrl;
    private Bitmap brandLogo;
    /**
     * Loaded from the branding header drawable the first time a header is needed without a header
     * image URL, then reused.
     */
    private Bitmap headerBackground;
    /**
     * Loaded once on first request; the dark or light choice made on that first call sticks for
     * every later call.
     */
    private Bitmap actionBarLogo;

    /**
     * Set only by enableNewHomepage and read by isNewHomepageEnabled; unlike useNewHomepage it is
     * not written to the parcel.
     */
    private boolean newHomepageEnabled;
    /**
     * Tri-state cache: null until isSecondaryLoginEnabled parses DISABLESECONDARYLOGIN, then true
     * when secondary login is turned off.
     */
    private Boolean disableSecondaryLoginCache;
    /**
     * Raw DISABLEUSERNAMEPASSWORDLOGIN text, read once; holds "false" when the key is absent.
     */
    private String usernamePasswordLoginDisabledCache;
    //endregion

    public static WebServer current;

    /**
     * Free-form strings carried through the parcel as a string list; replaced wholesale by
     * setExtraStrings.
     */
    private ArrayList extraStrings = new ArrayList();

    //region Cached Fields
    // Cached arrays parsed from the MNEMONICS and FKAMNEMONICS options.
    private String[] mnemonics = null;
    /**
     * A missing key yields a one-element array holding an empty string, not an empty array, and
     * that empty string reaches getSearchKeywords.
     */
    private String[] fkMnemonics = null;
    private HashMap customOptions;
    /**
     * Set from the websiteBrandingUrl XML tag or a branding resource; parceled and copied into
     * lightweight copies.
     */
    private String websiteBrandingUrl;
    //endregion

    private boolean loginBannerEnabled;
    /**
     * Final list filled in place by getSamlLoginCookiesToPersist. It is filled only while empty,
     * so when the option is blank the list stays empty and the option is read again on each call.
     */
    private final ArrayList samlCookies = new ArrayList();
    /**
     * Raw SAMLLOGINISSECONDARYMETHOD text once read; lightweight copies carry the cached value
     * over.
     */
    private String samlSecondaryMethod;
    /**
     * Null until first read, then the option value or an empty string.
     */
    private String samlCookieDomain;
    // Whether the homepage should load its menus.
    private boolean loadHomepageMenus = true;

    /**
     * Set from the TURNOFFARCARD option or a branding bool and carried in the parcel's flag array.
     */
    private boolean appReviewCardDisabled = false;

    /**
     * Static overrides read by getBrandedServer and resolveBrandingUrl. Each override setter also
     * clears brandedServer so the next getBrandedServer call rebuilds with the new value.
     */
    private static String overrideUrl;
    private static String overrideWebsiteName;
    private static String overrideOrgId;
    /**
     * Process-wide cache for getBrandedServer; null until first built, and reset by any override
     * setter.
     */
    private static WebServer brandedServer;

    /**
     * Held for callers through the interface setter and getter; not parceled.
     */
    private MyChartCentralPreloginConfig preloginConfig = null;
    /**
     * From the loginConfigUrl XML tag or a branding resource; parceled and copied into lightweight
     * copies.
     */
    private String loginConfigUrl;
    private boolean onboardingSecondaryLoginDisabled = false;
    private boolean menuAuditEnabled;
    /**
     * Stored flag returned by isSuppressOnboarding; shouldSuppressHomepageOnboarding does not read
     * it and decides from features and resources instead.
     */
    private boolean suppressOnboarding;
    private boolean homepageOnboardingHidden;
    /**
     * From the hasPreloginBuild XML tag or a branding bool. It is not part of the parcel, so an
     * unparceled instance reports false.
     */
    private boolean hasPreloginBuild;

    /**
     * Android parcel factory; createFromParcel defers to the Parcel constructor, which must read
     * in writeToParcel's order.
     */
    public static final Parcelable.Creator<WebServer> CREATOR =
            new Parcelable.Creator<WebServer>() {

                @Override
                public WebServer createFromParcel(Parcel in) {
                    return new WebServer(in);
                }

                @Override
                public WebServer[] newArray(int size) {
                    return new WebServer[size];
                }
            };

    /**
     * Empty instance with default fields and an empty options map; the factories, the parser and
     * getOrDefaultInstance start from it.
     */
    public WebServer() {
    }

    /**
     * With no header image URL on the theme, the listener is called right away with the bundled
     * header bitmap. Otherwise ImageLoader is handed a cacheable source whose value is the URL
     * captured before the call.
     */
    @Override
    public void getBrandHeader(Context context, IImageLoaderListener listener) {
        if (StringUtils.isNullOrWhiteSpace(getHeaderImageUrl())) {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getHeaderBackground(context)), null);
        } else {
            String headerImage = getHeaderImageUrl();
            ImageLoader.loadImage(context, (ICacheableImageDataSource) () -> headerImageSource(headerImage), listener);
        }
    }

    /**
     * forceDarkTheme matters only when the logo comes from local resources, and only on the first
     * such call, because getActionBarLogo caches its bitmap.
     */
    @Override
    public void getBrandLogo(Context context, IImageLoaderListener listener, boolean forceDarkTheme) {
        if (StringUtils.isNullOrWhiteSpace(getBrandLogoUrl())) {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getActionBarLogo(context, forceDarkTheme)), null);
        } else {
            String logoImage = getBrandLogoUrl();
            ImageLoader.loadImage(context, (ICacheableImageDataSource) () -> logoImageSource(logoImage), listener);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later read. Locations pass through setLocations so a
     * null becomes an empty string.
     */
    public WebServer(Parcel in) {
        orgId = in.readString();
        organizationName = in.readString();
        websiteName = in.readString();
        myChartBrandName = in.readString();
        url = in.readString();
        imageHandle = in.readString();
        loginIdLabel = in.readString();
        loginPwLabel = in.readString();
        setLocations(in.readString());
        options = (HashMap) in.readSerializable();
        in.readStringList(extraStrings);
        // Length must stay seven to match the writer's array; readBooleanArray throws when the
        // lengths differ. Index order is useNewHomepage, appReviewCardDisabled,
        // onboardingSecondaryLoginDisabled, loginBannerEnabled, menuAuditEnabled,
        // suppressOnboarding, homepageOnboardingHidden.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        useNewHomepage = flags[0];
        appReviewCardDisabled = flags[1];
        onboardingSecondaryLoginDisabled = flags[2];
        loginBannerEnabled = flags[3];
        menuAuditEnabled = flags[4];
        suppressOnboarding = flags[5];
        homepageOnboardingHidden = flags[6];
        // The enum travels as the int written by technology.getValue().
        technology = WebServerTechnology.getEnum(in.readInt());
        loginConfigUrl = in.readString();
        websiteBrandingUrl = in.readString();
        theme = (BrandedTheme) in.readSerializable();
    }

    /**
     * Get the branded server for the given context.  Returns null if this is not a branded app.
     *
     * @param context The Context to be used to retrieve the branded server info from application resources.
     * @return A WebServer object that has been initialized with the branded server info, or null if it is not a
     * branded server app.
     */
    public static WebServer getBrandedServer(Context context) {
        // Once built, the instance is reused for the life of the process unless an override setter
        // clears the cache.
        if (brandedServer != null)
            return brandedServer;

        final Resources r = context.getResources();

        // Non-branded apps get null, and nothing is cached for them.
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }

        // This local shadows the static cache; the static is assigned only at the end, after every
        // field is set, so an exception partway through leaves nothing cached.
        WebServer brandedServer = new WebServer();

        String organizationId = context.getString(R.string.Branding_OrganizationID).trim();

        // An override org ID set before sign-in wins over the resource value; an empty result
        // still falls back below.
        if (!StringUtils.isNullOrWhiteSpace(overrideOrgId))
            organizationId = overrideOrgId;

        // Empty Organization ID?  Fall back to a placeholder.
        if (organizationId.isEmpty()) {
            organizationId = "self-submitted";
        }
        brandedServer.setOrgId(organizationId);
        brandedServer.setOrganizationName(context.getString(R.string.Branding_OrganizationName).trim());
        brandedServer.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());

        // One banner bitmap serves as both login banner and brand logo. The cast assumes the
        // resource is a bitmap drawable; any other drawable type throws ClassCastException.
        final Bitmap brandingLoginImage = ((BitmapDrawable) AppCompatResources.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();

        brandedServer.setLoginBanner(brandingLoginImage);
        brandedServer.setBrandLogo(brandingLoginImage);
        // An empty handle passes through resolveUrl unchanged, so getLoginImageUrl yields an empty
        // string unless LOGINIMAGEURL is set.
        brandedServer.setImageHandle("");
        brandedServer.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        brandedServer.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());

        // resolveBrandingUrl applies the URL override first, then a custom web-server URL, then
        // the branding resource.
        brandedServer.setUrl(resolveBrandingUrl(context));

        String brandedWebsite = context.getString(R.string.Branding_WebsiteName).trim();
        // Website name precedence: override, then a non-empty resource value; with neither it
        // stays null.
        if (!StringUtils.isNullOrWhiteSpace(overrideWebsiteName))
            brandedServer.setWebsiteName(overrideWebsiteName);
        else if (!TextUtil.isNullOrEmpty(brandedWebsite)) {
            brandedServer.setWebsiteName(brandedWebsite);
        }

        // We have to add some keys/values into the options because that's how they are stored.
        HashMap dic = new HashMap();
        // The login URL is kept in its field and under ANDROIDCUSTOMLOGIN, so both direct readers
        // and option readers see it.
        brandedServer.loginUrl = context.getString(R.string.Branding_Login_URL).trim();
        dic.put("ANDROIDCUSTOMLOGIN", brandedServer.loginUrl);
        // Hosts go straight into the allowedHosts cache, so getAllowedDomains returns this list
        // without parsing the option.
        String[] brandedAllowedHosts = r.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList<String> allowedHosts = new ArrayList<>(brandedAllowedHosts.length);
        Collections.addAll(allowedHosts, brandedAllowedHosts);
        brandedServer.allowedHosts = allowedHosts;

        // The comma-joined copy keeps the options map in step with the list: hosts a.org and b.org
        // become "a.org,b.org". With no hosts the key is left out.
        if (allowedHosts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(allowedHosts.get(0));
            for (int i = 1; i < allowedHosts.size(); i++) {
                sb.append(",");
                sb.append(allowedHosts.get(i));
            }
            dic.put("PRELOGINALLOWEDHOSTS", sb.toString());
        }

        // True branding bools become the text "true", which the option readers accept as on; false
        // leaves the key absent, which they treat as off.
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            dic.put("DISABLESECONDARYLOGIN", "true");
        }
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Username_Password_Login)) {
            dic.put("DISABLEUSERNAMEPASSWORDLOGIN", "true");
        }
        if (context.getResources().getBoolean(R.bool.Branding_SAML_Login_Is_Secondary_Method)) {
            dic.put("SAMLLOGINISSECONDARYMETHOD", "true");
        }

        // Blank URLs are left out, so the lazy URL getters return an empty string for them.
        String branding_sign_up_url = context.getString(R.string.Branding_Signup_URL).trim();
        if (branding_sign_up_url.length() > 0)
            dic.put("SIGNUPURL", branding_sign_up_url);
        String branding_reset_password_url = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (branding_reset_password_url.length() > 0)
            dic.put("PASSWORDRECOVERYURL", branding_reset_password_url);
        String branding_reset_username_url = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (branding_reset_username_url.length() > 0)
            dic.put("USERNAMERECOVERYURL", branding_reset_username_url);

        //Login Background Color.
        try {
            // OR-ing in 0xff000000 forces full alpha so a resource color without an alpha byte is
            // opaque; a resource color of 0x336699 is stored as the option text "ff336699" by
            // Integer.toHexString. A missing resource falls back to white.
            brandedServer.loginBgColor = r.getColor(R.color.Branding_LoginBackground);
            brandedServer.loginBgColor |= 0xff000000;
        } catch (Resources.NotFoundException nfe) {
            brandedServer.loginBgColor = Color.WHITE;
        }
        // loginBgColor is already non-zero here, so getLoginBgColor returns the field and never
        // parses this option text.
        dic.put("LOGINBGCOLOR", Integer.toHexString(brandedServer.loginBgColor));

        //Theme Color.
        try {
            // Same opaque-alpha handling as the login background; setThemeIfAllowed later applies
            // this color to the theme.
            brandedServer.themeColor = r.getColor(R.color.Branding_ThemeColor);
            brandedServer.themeColor |= 0xff000000;
        } catch (Resources.NotFoundException nfe) {
            brandedServer.themeColor = Color.WHITE;
        }
        dic.put("THEMECOLOR", Integer.toHexString(brandedServer.themeColor));

        // Options are installed after every key is collected; none of the steps below read them,
        // but any lazy getter called later will.
        brandedServer.setOptions(dic);

        // The primary locale comes from the branding resource or the fallback code; the formatter
        // locale is set only when the override resource is non-empty.
        brandedServer.setPrimaryLocale(PELocale.fromCode(brandedServer.getPrimaryLocaleString(context)));
        String formatterOverride = brandedServer.getFormatterLocaleOverride(context);
        if (formatterOverride != null) {
            brandedServer.setFormatterLocale(PELocale.fromCode(formatterOverride));
        }

        String defaultLocaleStr = brandedServer.getDefaultLocaleString(context);
        PELocale defaultLocale = PELocale.fromCode(defaultLocaleStr);
        List<String> allowedLocaleStrs = brandedServer.getAllowedLocales(context);
        List<PELocale> allowedLocales = PELocale.fromCodes(allowedLocaleStrs);
        // Locale settings are built only when the default code is non-blank and at least one
        // allowed locale parsed; getAllowedLocales already substitutes the fallback code for an
        // empty resource.
        if (!StringUtils.isNullOrWhiteSpace(defaultLocale.getLocaleCode()) && !allowedLocales.isEmpty()) {
            brandedServer.initLocaleSettings(context, defaultLocale, allowedLocales);
        }

        brandedServer.setUseNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        brandedServer.setLoadHomepageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));

        brandedServer.setAppReviewCardDisabled(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));
        brandedServer.setOnboardingSecondaryLoginDisabled(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Onboarding_Secondary_Login));

        // Url to the login configuration file
        String loginConfigUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        if (!StringUtils.isNullOrWhiteSpace(loginConfigUrl))
            brandedServer.setLoginConfigUrl(loginConfigUrl);

        brandedServer.setHasPreloginBuild(context.getResources().getBoolean(R.bool.Branding_Has_Prelogin_Build));

        String brandingUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if (!StringUtils.isNullOrWhiteSpace(brandingUrl))
            brandedServer.websiteBrandingUrl = brandingUrl;

        String supportPhoneNumber = StringUtils.getStringResource(context, R.string.Branding_Support_Phone_Number).trim();
        // Support phone, email and FAQ URL are stored only when non-blank, so hasSupportInfo stays
        // false when branding leaves them empty.
        if (!StringUtils.isNullOrWhiteSpace(supportPhoneNumber)) {
            brandedServer.setSupportPhoneNumber(supportPhoneNumber);
        }

        String supportEmailAddress = context.getResources().getString(R.string.Branding_Support_Email_Address).trim();
        if (!StringUtils.isNullOrWhiteSpace(supportEmailAddress)) {
            brandedServer.setSupportEmail(supportEmailAddress);
        }

        String faqUrl = context.getResources().getString(R.string.Branding_FAQ_URL);
        if (!StringUtils.isNullOrWhiteSpace(faqUrl)) {
            brandedServer.setFaqUrl(faqUrl);
        }

        // The static cache is assigned last, after the instance is complete.
        WebServer.brandedServer = brandedServer;
        return brandedServer;
    }

    /**
     * Creates a Custom Server for the current app.
     *
     * @param ctx The Context to be used to retrieve resources from the apk.
     * @return A WebServer object that is initialized with the custom server info, or null in a branded app.
     */
    public static WebServer createCustomServer(final Context ctx, String customServerUrl, String userNameLabel, String passwordLabel){

        // Branded apps never use a custom server, so they get null.
        if (MyChartManager.isBrandedApp()) {
            return null;
        }

        WebServer customServer = new WebServer();
        // Every custom server shares this fixed org ID, so equals treats any two custom servers as
        // the same organization and they share one saved-username key.
        customServer.setOrgId("CUSTOMSERVERORGID");

        Bitmap loginBannerImage = ((BitmapDrawable) AppCompatResources.getDrawable(ctx, R.drawable.branding_login_banner)).getBitmap();

        customServer.setLoginBanner(loginBannerImage);
        customServer.setBrandLogo(loginBannerImage);
        customServer.setImageHandle("");
        // The passed URL fills only the display names; the server URL is read from the saved
        // custom-server preference, and locations are set to that URL so it appears in
        // getLocations.
        customServer.setOrganizationName(customServerUrl);
        customServer.setMyChartBrandName(customServerUrl);
        customServer.setLoginIdLabel(userNameLabel);
        customServer.setLoginPwLabel(passwordLabel);
        customServer.setUrl(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
        customServer.setCountry("US");
        customServer.setLocations(customServer.getUrl());

        HashMap<String, String> dic = new HashMap();

        //Login Background Color.
        customServer.loginBgColor = Color.parseColor("#F5EDEF");
        // Stored as hex text in the same format the branded factory writes, while the field
        // already holds the parsed value that getLoginBgColor returns.
        dic.put("LOGINBGCOLOR", Integer.toHexString(customServer.loginBgColor));

        customServer.setOptions(dic);
        return customServer;
    }

    /**
     * The server saved on the device: a branded app's own, else the cached phonebook's entry for
     * the organization last signed in to. Null when there is none.
     */
    public static WebServer getSavedWebServer(Context context) {
        if (MyChartManager.isBrandedApp()) {
            return getBrandedServer(context);
        }
        // Org IDs are compared ignoring case here, and the first matching phonebook entry wins; no
        // last-login org or no cached phonebook gives null.
        String orgId = LoginHelper.getLastLoginOrg(context);
        PhonebookEntryList phonebook = PhonebookManager.getCachedPhonebook();
        if (orgId != null && phonebook != null) {
            for (WebServer server : phonebook.getEntries()) {
                if (orgId.equalsIgnoreCase(server.getOrgId())) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Returns current when set, otherwise a new empty instance that is not stored. orElse
     * evaluates its argument first, so the fallback instance is constructed on every call.
     */
    public static WebServer getOrDefaultInstance() {
        return Optional.ofNullable(current).orElse(new WebServer());
    }

    /**
     * Public alias of resolveBrandingUrl.
     */
    public static String getBrandingUrl(Context ctx) {
        return resolveBrandingUrl(ctx);
    }

    /**
     * Precedence: a non-blank override URL, then the saved custom-server URL when it names a web
     * server rather than a phonebook, then the trimmed branding resource.
     */
    public static String resolveBrandingUrl(Context context) {
        if (!StringUtils.isNullOrWhiteSpace(overrideUrl)) {
            return overrideUrl;
        }

        if (getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl);
        }

        return context.getString(R.string.Branding_URL).trim();
    }

    /**
     * Returns the cache without building it: null before getBrandedServer has run, in non-branded
     * apps, or right after an override setter.
     */
    public static WebServer getCachedBrandedServer() {
        return brandedServer;
    }

    // The overrides only apply while no user is signed in; setting one drops the cached branded server.
    public static void setOverrideOrgId(String orgId) {
        // Any status other than NOT_AUTHENTICATED ignores the request without error, so a
        // signed-in session keeps its organization and its cached branded server.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            return;
        }

        overrideOrgId = orgId;
        brandedServer = null;
    }

    public static void setOverrideUrl(String url) {
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            return;
        }

        overrideUrl = url;
        brandedServer = null;
    }

    public static void setOverrideWebsiteName(String websiteName) {
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            return;
        }

        overrideWebsiteName = websiteName;
        brandedServer = null;
    }

    /**
     * Falls back to the default theme when no organization is current or its theme is null.
     */
    public static IPETheme getCurrentTheme() {
        if (current != null && current.getTheme() != null) {
            return current.getTheme();
        }

        return PrivacyPolicyLinks.getDefaultTheme();
    }

    /**
     * Determines whether the specified organization ID matches the current one.
     *
     * @param orgIdToMatch The string containing the organization ID to match.
     *
     * @return True if the specified organization ID is empty or matches the current one; otherwise, false.
     */
    public static boolean matchesCurrentOrg(String orgIdToMatch) {
        // The no-current check runs first, so an empty ID counts as a match only when some
        // organization is current.
        if (WebServer.current == null) {
            return false;
        }

        if (TextUtil.isNullOrEmpty(orgIdToMatch)) {
            return true;
        }

        return StringUtils.stringsMatch(WebServer.current.getOrgId(), orgIdToMatch);
    }

    public static CustomServerType getCustomServerTypeForUrl(String serverUrl) {
        if (StringUtils.isNullOrWhiteSpace(serverUrl)) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        // A URL that points at an XML file is a phonebook, anything else is a web server.
        String lastPathSegment = Uri.parse(serverUrl).getLastPathSegment();
        // Example: a last segment of Phonebook.XML lowercases to phonebook.xml and gives
        // PHONEBOOK. Locale.US keeps the lowercasing independent of the device language.
        if (!StringUtils.isNullOrWhiteSpace(lastPathSegment) && lastPathSegment.toLowerCase(Locale.US).endsWith(".xml")) {
            return CustomServerType.CUSTOM_SERVER_PHONEBOOK;
        }

        return CustomServerType.CUSTOM_SERVER_WEBSERVER;
    }

    /**
     * A failure to get the manager counts as no custom server, as does the feature being switched
     * off; otherwise the saved URL decides the type.
     */
    public static CustomServerType getCustomServerType() {
        MyChartManager myChartManager;
        try {
            myChartManager = MyChartManager.getMyChartManager();
        } catch (Exception e) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        if (!myChartManager.isCustomServerEnabled()) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        return getCustomServerTypeForUrl(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
    }

    /**
     * Array factory for the toArray step in getLocations.
     */
    private static String[] createStringArray(int size) {
        return new String[size];
    }

    /**
     * Filter predicate for getLocations; expects a non-null value that has already been trimmed.
     */
    private static boolean isNotEmpty(String value) {
        return !value.isEmpty();
    }

    // Relative phonebook URLs take the scheme and authority of the custom server URL.
    private String resolveUrl(String urlToResolve) {
        // Only a URL starting with "./" while the custom server is a phonebook is rewritten: it
        // keeps its path but takes the scheme and authority of the saved phonebook URL. Any other
        // value, including null, is returned unchanged.
        if (urlToResolve != null && urlToResolve.startsWith("./") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            Uri customServerUri = Uri.parse(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
            Uri.Builder builder = Uri.parse(urlToResolve).buildUpon();
            builder.scheme(customServerUri.getScheme());
            builder.authority(customServerUri.getAuthority());
            urlToResolve = builder.build().toString();
        }
        return urlToResolve;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor. Bitmaps, cached parse
     * results, locale settings and static state are not written; after unparceling they are loaded
     * lazily or stay at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(orgId);
        out.writeString(organizationName);
        out.writeString(websiteName);
        out.writeString(myChartBrandName);
        out.writeString(url);
        out.writeString(imageHandle);
        out.writeString(loginIdLabel);
        out.writeString(loginPwLabel);
        out.writeString(locations);
        out.writeSerializable(options);
        out.writeStringList(extraStrings);

        // Positions 0 to 6 must match the indexes the constructor reads back.
        boolean[] flags_boolean = new boolean[] {
                useNewHomepage,
                appReviewCardDisabled,
                onboardingSecondaryLoginDisabled,
                loginBannerEnabled,
                menuAuditEnabled,
                suppressOnboarding,
                homepageOnboardingHidden
        };
        out.writeBooleanArray(flags_boolean);

        out.writeInt(technology.getValue());
        out.writeString(loginConfigUrl);
        out.writeString(websiteBrandingUrl);
        out.writeSerializable(theme);
    }


    //region WebServer Getters
    @Override
    public String getOrgId() {
        return this.orgId;
    }

    /**
     * Saved-on-device state lives in DeviceSettingsStore keyed by org ID, so two instances with
     * the same ID share it.
     */
    @Override
    public boolean isSavedOnDevice() {
        return DeviceSettingsStore.isOrgSavedOnDevice(getOrgId());
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Stored under a key built from the org ID; when saving usernames is turned off app-wide
     * nothing is written and any older value stays.
     */
    @Override
    public void saveUsername(String username) {
        if (!MyChartManager.isSaveUsernameDisabled()) {
            PreferenceStore.putString(getUserNamePrefKey(), username);
        }
    }

    @Override
    public boolean isUsernamePasswordLoginAllowed() {
        //Return true if sign-in can be done
        return !isUsernamePasswordLoginDisabled();
    }

    /**
     * The biometric and passcode calls here all key their state on getOrgId().
     */
    @Override
    public void clearBiometrics(Context context) {
        BiometricHelper.clearForOrg(context, getOrgId());
    }

    @Override
    public void enableBiometrics(Context context) {
        BiometricHelper.enableForOrg(context, getOrgId());
    }

    @Override
    public void disableBiometrics(Context context) {
        BiometricHelper.disableForOrg(context, getOrgId());
    }

    @Override
    public void disablePasscodeLogin(Context context) {
        DeviceSettingsStore.disablePasscodeLogin(getOrgId());
    }

    @Override
    public boolean hasPasscodeSetUp() {
        return DeviceSettingsStore.isPasscodeLoginEnabled(getOrgId());
    }

    /**
     * False when context is null, when the device cannot do biometrics, or when this organization
     * has not enabled it. The null check comes first, so the other calls never get a null context.
     */
    @Override
    public boolean isBiometricLoginAvailable(Context context) {
        return context != null && BiometricUtils.isBiometricAvailable(context) && DeviceSettingsStore.isBiometricLoginEnabled(getOrgId());
    }

    /**
     * Defaults to an empty string when nothing is saved under this org's key.
     */
    @Override
    public String getSavedUsername() {
        return PreferenceStore.getStringOrDefault(getUserNamePrefKey(), "");
    }

    @Override
    public void clearSavedUsername() {
        PreferenceStore.remove(getUserNamePrefKey());
    }

    /** Forgets what the device saved for this organization: the username and the MyChart Central login. */
    public void clearSavedData() {
        clearSavedUsername();
        // Central login data may be saved under either getOrgId() or getDxoId(), so the keys for
        // both identifiers are removed.
        for (String identifier : new String[]{getOrgId(), getDxoId()}) {
            PreferenceStore.remove(getCentralUserNamePrefKey(identifier));
            PreferenceStore.remove(getCentralPasskeyPrefKey(identifier));
        }
    }

    @Override
    public String getUrl() {
        // In app review mode a fixed preview endpoint replaces the real URL. Otherwise a blank URL
        // gives an empty string, and any other value is normalized by RegistrationHelper on each
        // call.
        if (MyChartManager.isAppReviewModeEnabled()) {
            return "https://mobilepreview.example/Interconnect-mobilecur/WCF/Epic.MyChartMobile/MyChartMobile.svc/rest";
        }

        if (StringUtils.isNullOrWhiteSpace(url)) {
            return "";
        }

        return RegistrationHelper.normalizeUrl(url);
    }

    @Override
    public String getWebsiteName() {
        // Review mode also forces a fixed website name to pair with the preview endpoint.
        if (MyChartManager.isAppReviewModeEnabled()) {
            return "MOBILECUR";
        }

        return websiteName;
    }

    @Override
    public String getDxoId() {
        return dxoId;
    }

    public PELocale getDefaultLocale() {
        // Without locale settings the fallback locale stands in for both the default and the
        // current locale.
        if (localeSettings == null) {
            return PELocale.getFallbackLocale();
        } else {
            return localeSettings.getDefaultLocale();
        }
    }

    public PELocale getCurrentLocale() {
        if (localeSettings == null) {
            return PELocale.getFallbackLocale();
        } else {
            return localeSettings.getCurrentLocale();
        }
    }

    /**
     * Returns a fresh empty list without settings, so callers can iterate without a null check.
     */
    public List getLocaleList(Context context) {
        if (localeSettings == null) {
            return new ArrayList();
        } else {
            return localeSettings.getLocales(context);
        }
    }

    /**
     * Null here means there are no settings at all, not that no locale matched.
     */
    public PELocale getLocaleFromSettings(Context context, List userLocales) {
        if (localeSettings == null) {
            return null;
        } else {
            return localeSettings.matchLocale(context, userLocales);
        }
    }

    public LocaleSettings getLocaleSettings() {
        return localeSettings;
    }

    public boolean hasLocaleSettings() {
        return localeSettings != null;
    }

    public void setLocaleSettings(LocaleSettings localeSettings) {
        this.localeSettings = localeSettings;
    }

    public void reloadLocales(Context context) {
        if (localeSettings != null) {
            localeSettings.reload(context);
        }
    }

    public PELocale getPrimaryLocale() {
        return primaryLocale;
    }

    public PELocale getFormatterLocale() {
        return formatterLocale;
    }

    @Override
    public String getFormatterLocaleString() {
        // Reads FORMATTERLOCALE, a different key from the FORMATTERLOCALEOVERRIDE option that
        // parseFromXml turns into formatterLocale; a missing key gives the fallback locale's code.
        String formatterLocaleString = (String) getOptions().get("FORMATTERLOCALE");
        return formatterLocaleString == null ? PELocale.getFallbackLocale().getLocaleCode() : formatterLocaleString;
    }

    @Override
    public String getDefaultLanguage() {
        // A missing key gives the fallback language code.
        String defaultLanguage = (String) getOptions().get("DEFAULTLANGUAGE");
        return defaultLanguage == null ? Language.getFallbackLanguage().getLanguageCode() : defaultLanguage;
    }

    @Override
    public String getAllowedLanguages() {
        // Returns the raw option text; a missing key gives only the fallback language code.
        String allowedLanguages = (String) getOptions().get("ALLOWEDLANGUAGES");
        return allowedLanguages == null ? Language.getFallbackLanguage().getLanguageCode() : allowedLanguages;
    }
    //endregion

    //region WebServer Locale Config
    public void initLocaleSettings(Context context, PELocale defaultLocale, List<PELocale> allowedLocales) {
        // When AllowAllLocales is turned on, offer every locale plus the debug locale.
        try {
            // With the AllowAllLocales preference on, the given list is replaced by every locale
            // plus the debug locale, which needs getAllLocales to return a list that accepts add.
            // Any exception in this block is swallowed, leaving the given list in place.
            if(PreferenceStore.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)){
                List<PELocale> allLocales = PELocale.getAllLocales();
                allLocales.add(PELocale.getDebugLocale());
                allowedLocales = allLocales;
            }
        } catch (Exception e) {

        }

        ServerLocaleSourceReader serverLocaleSourceReader;
        // An explicit default locale with a non-empty list uses the list-based source; otherwise
        // the locales are read from this server through WebServerLocaleSource. allowedLocales must
        // not be null, because isEmpty is called on it whenever defaultLocale is non-null.
        if (defaultLocale != null && !allowedLocales.isEmpty()) {
            serverLocaleSourceReader = new LocaleListSource(defaultLocale, allowedLocales);
        } else {
            serverLocaleSourceReader = new WebServerLocaleSource(this);
        }

        AndroidDeviceLocaleSettings deviceLocaleSetting = new AndroidDeviceLocaleSettings();
        // Replaces any earlier settings object for this instance.
        setLocaleSettings(new LocaleSettings(context, serverLocaleSourceReader, deviceLocaleSetting));
    }

    public void setPrimaryLocale(PELocale primaryLocale) {
        this.primaryLocale = primaryLocale;
    }

    public String getPrimaryLocaleString(Context context) {
        // Trimmed branding value, or the fallback locale code when the resource is empty.
        String primaryLocale = context.getString(R.string.Branding_ServerPrimaryLocale).trim();
        if (TextUtil.isNullOrEmpty(primaryLocale)) {
            primaryLocale = PELocale.getFallbackLocale().getLocaleCode();
        }

        return primaryLocale;
    }

    public String getDefaultLocaleString(Context context) {
        // Trimmed branding value, or the fallback locale code when the resource is empty.
        String defaultLocale = context.getString(R.string.Branding_DefaultLocale).trim();
        if (TextUtil.isNullOrEmpty(defaultLocale)) {
            defaultLocale = PELocale.getFallbackLocale().getLocaleCode();
        }

        return defaultLocale;
    }

    public List getAllowedLocales(Context context) {
        String allowedLocalesString = context.getString(R.string.Branding_AllowedLocales).trim();
        // Splits the trimmed resource on commas without trimming each item, so "en-US, es" gives
        // "en-US" and " es". An empty resource splits to one empty string and is replaced by the
        // fallback code. Arrays.asList gives a fixed-size list.
        List allowedLocales = Arrays.asList(allowedLocalesString.split(","));
        if (allowedLocales.size() == 1 && ((String) allowedLocales.get(0)).isEmpty()) {
            allowedLocales = Collections.singletonList(PELocale.getFallbackLocale().getLocaleCode());
        }
        return allowedLocales;
    }

    public String getFormatterLocaleOverride(Context context) {
        String formatterLocaleOverride = null;
        // Only branded apps read the override resource; an empty value or a non-branded app yields
        // null, which tells getBrandedServer to leave formatterLocale unset.
        if (MyChartManager.isBrandedApp()) {
            formatterLocaleOverride = context.getString(R.string.Branding_FormatterLocaleOverride).trim();
            if (TextUtil.isNullOrEmpty(formatterLocaleOverride)) {
                formatterLocaleOverride = null;
            }
        }

        return formatterLocaleOverride;
    }
    //endregion

    public String getCountry() {
        // A blank or missing country reads as "US".
        if (!StringUtils.isNullOrWhiteSpace(country)) {
            return this.country;
        }

        return "US";
    }

    public String[] getLocations() {
        if (StringUtils.isNullOrWhiteSpace(locations)) {
            return new String[0];
        }

        // Splits on commas, trims, drops empty pieces and sorts, so "Madison, , Austin" returns
        // [Austin, Madison]. The sort is String natural order, which is case-sensitive, and a new
        // array is built on every call.
        return Arrays
                .stream(locations.split(","))
                .map(String::trim)
                .filter(s -> isNotEmpty(s))
                .sorted()
                .toArray(WebServer::createStringArray);
    }

    public ArrayList getExtraStrings() {
        // Returns the live list rather than a copy, so caller changes affect this instance and
        // what the parcel writes.
        return extraStrings;
    }

    public HashMap getOptions() {
        // Returns the live map rather than a copy; edits made after a caching getter has run are
        // not seen by that getter.
        return this.options;
    }

    public BrandedTheme getBrandTheme() {
        return theme;
    }

    @Override
    public IPETheme getTheme() {
        return theme;
    }

    @Override
    public void setTheme(IPETheme theme) {
        // The interface setter always forces replacement; a theme that is not a BrandedTheme is
        // ignored without error.
        if (theme instanceof BrandedTheme) {
            setThemeIfAllowed((BrandedTheme)theme, true);
        }
    }

    public WebServerTechnology getTechnology() {
        return GenericUtils.valueOrDefault(technology, WebServerTechnology.Unknown);
    }

    @Override
    public Collection getAllowedDomains() {
        // Check if our allowedHosts are loaded.
        // If so, simply return them.
        if (this.allowedHosts != null) {
            return allowedHosts;
        }

        // Create the list that we will be returning the values from.
        this.allowedHosts = new ArrayList<String>(0);

        // Check if we have entries in the options for the allowed hosts.
        String stringEntries = (String) getOptions().getOrDefault("PRELOGINALLOWEDHOSTS", "");

        // Verify that we have one or more entries.
        if (!StringUtils.isNullOrWhiteSpace(stringEntries)) {

            String[] acceptableArray = stringEntries.split(",");

            allowedHosts.ensureCapacity(acceptableArray.length);

            for (String acceptableHost : acceptableArray) {
                if (!StringUtils.isNullOrWhiteSpace(acceptableHost)) {
                    String trimmedHost = acceptableHost.trim();

                    // A "." entry under a phonebook setup stands for the host of the saved
                    // phonebook URL. For example, "a.org, ., b.org" becomes a.org, the phonebook
                    // host, b.org; blank entries are skipped.
                    if (trimmedHost.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                        Uri uri = Uri.parse(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl));
                        trimmedHost = uri.getHost().trim();
                    }

                    allowedHosts.add(trimmedHost);
                }
            }
        }

        // Pass the allowed hosts back to the caller.
        return allowedHosts;
    }

    @Override
    public String getLoginConfigUrl() {
        return loginConfigUrl;
    }

    public Bitmap getActionBarLogo(Context context, boolean forceDarkTheme) {
        if (actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()) {
                // If we're running a branded app, we need to make sure we go get the logo for the
                // branded app, and not insisting that the standard Dark/Light app images are used.
                actionBarLogo = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();

            } else {
                // Non-branded apps choose between the dark and light logo from forceDarkTheme;
                // branded apps always use their own logo.
                actionBarLogo = ((BitmapDrawable) context.getDrawable(forceDarkTheme ? R.drawable.wp_actionbar_logo_dark : R.drawable.wp_actionbar_logo_light)).getBitmap();
            }
        }

        return actionBarLogo;
    }

    public Bitmap getHeaderBackground(Context context) {
        if (headerBackground == null) {
            // Cached after the first load; the cast assumes a bitmap drawable, as with the banner.
            headerBackground = ((BitmapDrawable) AppCompatResources.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }
        return headerBackground;
    }

    public String getHeaderImageUrl() {
        // A null or blank value makes getBrandHeader use the bundled header background.
        return getBrandTheme().getHeaderImageUrl();
    }

    public boolean isHomePageEnabled() {
        // Only self-submitted apps can use it. HOME_PAGE already needs the server's HomePage flag
        // plus UseHomePage or useNewHomepage, so with the extra check the result is true when a
        // user is current, the server reports HomePage and useNewHomepage is set.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }

        return isFeatureAvailable(SupportedFeature.HOME_PAGE) && isUseNewHomepage();
    }

    public boolean isLoginBannerEnabled() {
        return loginBannerEnabled;
    }

    public boolean isUseNewHomepage() {
        return useNewHomepage;
    }

    public boolean isLoadHomepageMenus() {
        return loadHomepageMenus;
    }

    public String[] getFkMnemonics() {
        if (fkMnemonics == null) {
            // Split once on the pipe; "ABC|DEF" gives [ABC, DEF]. The backslashes escape the pipe,
            // which split would otherwise read as regex alternation.
            fkMnemonics = getOptions().containsKey("FKAMNEMONICS") ? ((String) getOptions().get("FKAMNEMONICS")).split("\\|") : new String[]{""};
        }
        return fkMnemonics;
    }

    public String[] getMnemonics() {
        if (mnemonics == null) {
            // Same pipe split as the former mnemonics: "ABC|DEF" gives [ABC, DEF], and a missing
            // key gives one empty string.
            mnemonics = getOptions().containsKey("MNEMONICS") ? ((String) getOptions().get("MNEMONICS")).split("\\|") : new String[]{""};
        }
        return mnemonics;
    }

    public HashMap getCustomOptions() {
        return customOptions;
    }

    public void setCustomOptions(HashMap customOptions) {
        this.customOptions = customOptions;
    }

    public int getLoginBgColor() {
        if (loginBgColor == 0) {
            if (getOptions().containsKey("LOGINBGCOLOR")) {
                // The option text is parsed by NotificationStatusHelper.parseColor on first use;
                // the result is kept in the field.
                loginBgColor = NotificationStatusHelper.parseColor((String) getOptions().get("LOGINBGCOLOR"));
            }
            else {
                loginBgColor = Color.WHITE;
            }
        }
        return loginBgColor;
    }

    public int getThemeColor() {
        if (themeColor == 0) {
            if (getOptions().containsKey("THEMECOLOR")) {
                themeColor = NotificationStatusHelper.parseColor((String) getOptions().get("THEMECOLOR"));
            }
            else {
                themeColor = Color.WHITE;
            }
        }
        return themeColor;
    }

    public Integer getDefaultColor() {
        if (defaultColor == null) {
            if (getOptions().containsKey("DEFAULTCOLOR")) {
                // DEFAULTCOLOR must be decimal text; Integer.valueOf throws NumberFormatException
                // for anything else, including the hex text the factories write for their other
                // colors.
                defaultColor = Integer.valueOf((String) getOptions().get("DEFAULTCOLOR"));
            }
            else {
                defaultColor = 0;
            }
        }
        return defaultColor;
    }

    void setBrandLogo(Bitmap brandLogo) {
        this.brandLogo = brandLogo;
    }

    public Bitmap getLoginBanner() {
        return loginBanner;
    }

    @Override
    public Bitmap getBannerImage() {
        return getLoginBanner();
    }

    public void setLoginBanner(Bitmap loginBanner) {
        this.loginBanner = loginBanner;
    }

    public String getImageHandle() {
        return imageHandle;
    }

    public String getLoginImageUrl() {
        if (loginImageUrl == null) {
            String source;
            // LOGINIMAGEURL wins over the image handle. The chosen value then goes through
            // resolveUrl; repeating it on an already rewritten handle changes nothing, since that
            // text no longer starts with "./". A null source leaves the field null, so the lookup
            // repeats on the next call.
            if (getOptions().containsKey("LOGINIMAGEURL")) {
                source = (String) getOptions().get("LOGINIMAGEURL");
            } else {
                source = getImageHandle();
            }

            loginImageUrl = source;

            loginImageUrl = resolveUrl(loginImageUrl);
        }

        return loginImageUrl;

    }

    public String getBrandLogoUrl() {
        if (brandLogoUrl == null) {
            brandLogoUrl = (String) getOptions().getOrDefault("BRANDLOGOURL", "");
        }
        // When the theme has a base image path and the current user has a banner logo file name,
        // the two are joined, for example "base/" plus "logo.png" gives "base/logo.png". That
        // value is written into the cached field, so later calls return it even after the user is
        // gone.
        if (!StringUtils.isNullOrWhiteSpace(getBrandTheme().getBaseImageUrlPath()) && FeatureFlags.getCurrentUser() != null && !StringUtils.isNullOrWhiteSpace(FeatureFlags.getCurrentUser().getBannerLogoFileName())) {
            brandLogoUrl = getBrandTheme().getBaseImageUrlPath() + FeatureFlags.getCurrentUser().getBannerLogoFileName();
        }
        return brandLogoUrl;
    }

    public String getLoginIdLabel(Context context) {
        // Blank server labels fall back to the app's standard username and password strings; the
        // Text getters further down return the raw values without this fallback.
        if (StringUtils.isNullOrWhiteSpace(loginIdLabel)) {
            return context.getString(R.string.wp_login_username);
        }
        return loginIdLabel;
    }

    public String getLoginPwLabel(Context context) {
        if (StringUtils.isNullOrWhiteSpace(loginPwLabel)) {
            return context.getString(R.string.wp_login_password);
        }
        return loginPwLabel;
    }

    public String getSignupUrl() {
        if (signupUrl == null) {
            // Reads the options map directly, then resolves a relative phonebook path; an absent
            // key caches an empty string. The two recovery URLs below follow the same steps.
            signupUrl = (String) this.options.getOrDefault("SIGNUPURL", "");

            signupUrl = resolveUrl(signupUrl);
        }
        return signupUrl;
    }

    public String getPasswordRecoveryUrl() {
        if (passwordRecoveryUrl == null) {
            passwordRecoveryUrl = (String) this.options.getOrDefault("PASSWORDRECOVERYURL", "");

            passwordRecoveryUrl = resolveUrl(passwordRecoveryUrl);
        }
        return passwordRecoveryUrl;
    }

    public String getUsernameRecoveryUrl() {
        if (usernameRecoveryUrl == null) {
            usernameRecoveryUrl = (String) this.options.getOrDefault("USERNAMERECOVERYURL", "");

            usernameRecoveryUrl = resolveUrl(usernameRecoveryUrl);
        }
        return usernameRecoveryUrl;
    }

    @Override
    public String getBaseImageUrlPath() {
        return getBrandTheme().getBaseImageUrlPath();
    }

    private static String headerImageSource(String headerImageUrl) {
        // Both helpers just return their argument; the lambdas in getBrandHeader and getBrandLogo
        // call them to produce the image source's value.
        return headerImageUrl;
    }

    private static String logoImageSource(String brandLogoImageUrl) {
        return brandLogoImageUrl;
    }

    public boolean isAppReviewCardDisabled() {
        return appReviewCardDisabled;
    }

    @Override
    public MyChartCentralPreloginConfig getPreloginConfig() {
        return preloginConfig;
    }

    public boolean isOnboardingSecondaryLoginDisabled() {
        return onboardingSecondaryLoginDisabled;
    }

    public boolean isMenuAuditEnabled() {
        return menuAuditEnabled;
    }

    // endregion

    //region WebServer Setters
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setDxoId(String dxoId) {
        this.dxoId = dxoId;
    }

    private void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    private void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    private void setMyChartBrandName(String myChartBrandName) {
        this.myChartBrandName = myChartBrandName;
    }

    /**
     * Null or blank input is stored as an empty string, so getLocations sees no entries.
     */
    private void setLocations(String locations) { this.locations = StringUtils.isNullOrWhiteSpace(locations) ? "" : locations; }

    private void setUrl(String url) {
        // Relative "./" URLs are rewritten at set time, so getUrl works from the rewritten text.
        this.url = resolveUrl(url);
    }

    public void setTechnology(WebServerTechnology technology) {
        this.technology = technology;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    private void setImageHandle(String imageHandle) {
        // Same "./" rewriting as setUrl, applied when the handle is stored.
        this.imageHandle = resolveUrl(imageHandle);
    }

    private void setLoginIdLabel(String loginIdLabel) {
        this.loginIdLabel = loginIdLabel;

    }

    private void setLoginPwLabel(String loginPwLabel) {
        this.loginPwLabel = loginPwLabel;
    }

    private void setOptions(HashMap options) {
        // Replaces the whole map; values cached from the previous map are kept, so this must run
        // before any lazy getter.
        this.options = options;
    }

    public void setExtraStrings(ArrayList extraStrings) {
        this.extraStrings = extraStrings;
    }

    private void setUseNewHomepage(boolean useNewHomepage) {
        this.useNewHomepage = useNewHomepage;
    }

    public void setThemeIfAllowed(BrandedTheme theme, boolean force) {
        // force replaces the theme unconditionally; otherwise only a theme that is not customized
        // is replaced. The installed theme then gets this server's theme color applied, which
        // changes the object passed in.
        if (force || (!this.theme.isCustomized())) {
            this.theme = theme;
            this.theme.applyThemeColor(getThemeColor());
        }
    }

    public void enableNewHomepage() {
        // One-way switch; no method here turns it back off.
        newHomepageEnabled = true;
    }

    /**
     * Whether the homepage mobile onboarding should be suppressed.
     *
     * @param context The context to check the setting against.
     *
     * @return True if the homepage onboarding should be not shown, false otherwise.
     */
    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        // The central feature short-circuits to true even outside self-submitted apps;
        // self-submitted apps otherwise follow the branding bool, and all other apps return false.
        if (isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
            return true;
        }

        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }

        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    public boolean isSuppressOnboarding() {
        return suppressOnboarding;
    }

    /**
     * @param value The new suppress onboarding flag.
     */
    public void setSuppressOnboarding(boolean value) {
        suppressOnboarding = value;
    }

    public void setHomepageOnboardingHidden(boolean value) {
        homepageOnboardingHidden = value;
    }

    public void setLoginBannerEnabled(boolean loginBannerEnabled) {
        this.loginBannerEnabled = loginBannerEnabled;
    }

    private void setLoginConfigUrl(String loginConfigUrl) {
        this.loginConfigUrl = loginConfigUrl;
    }

    public void setAppReviewCardDisabled(boolean appReviewCardDisabled) {
        this.appReviewCardDisabled = appReviewCardDisabled;
    }

    private void setLoadHomepageMenus(boolean loadHomepageMenus) {
        this.loadHomepageMenus = loadHomepageMenus;
    }

    public void setOnboardingSecondaryLoginDisabled(boolean onboardingSecondaryLoginDisabled) {
        this.onboardingSecondaryLoginDisabled = onboardingSecondaryLoginDisabled;
    }

    public void setMenuAuditEnabled(boolean menuAuditEnabled) {
        this.menuAuditEnabled = menuAuditEnabled;
    }

    private void setHasPreloginBuild(boolean hasPreloginBuild) {
        this.hasPreloginBuild = hasPreloginBuild;
    }

    public boolean isSecondaryLoginEnabled() {
        // Check our in memory cache first. If we have already found the values and cached them, then we simply return the cache.
        if (disableSecondaryLoginCache == null) {
            // Grab whatever string we may have from our options.
            String key = (String) this.options.get("DISABLESECONDARYLOGIN");
            if (key != null) {
                // The setting could be anything. So we do our best to resolve it.
                try {

                    // Numeric text disables only when it equals 1, so "1" disables while "0" or
                    // "2" leave secondary login on. Non-numeric text goes through
                    // Boolean.parseBoolean, so only "true" in any case disables and "yes" does
                    // not.
                    int keySettingValue = Integer.parseInt(key);
                    disableSecondaryLoginCache = keySettingValue == 1;

                } catch (NumberFormatException e) {

                    disableSecondaryLoginCache = Boolean.parseBoolean(key);

                }

            } else {
                // We have found no value, so we store it to prevent extra searching in the future.
                disableSecondaryLoginCache = false;
            }
        }
        // Return the value we we're stored, or found.
        return !disableSecondaryLoginCache;
    }

    public void setFormatterLocale(PELocale formatterLocale) {
        this.formatterLocale = formatterLocale;
    }
    //endregion

    public boolean isUsernamePasswordLoginDisabled() {
        // If we are in review mode, then we ignore the setting.
        if (MyChartManager.isAppReviewModeEnabled()) {
            return false;
        }

        // Read once and cached; an absent key caches "false".
        if (usernamePasswordLoginDisabledCache == null) {
            usernamePasswordLoginDisabledCache = (String) this.options.getOrDefault("DISABLEUSERNAMEPASSWORDLOGIN", "false");
        }

        if (usernamePasswordLoginDisabledCache == null)
            return false;

        // Disabled when the text is "1" or, ignoring case, "true", "android" or "both"; any other
        // value such as "ios" or "0" leaves login allowed.
        return (usernamePasswordLoginDisabledCache.equals("1")
                || usernamePasswordLoginDisabledCache.equalsIgnoreCase("true")
                || usernamePasswordLoginDisabledCache.equalsIgnoreCase("android")
                || usernamePasswordLoginDisabledCache.equalsIgnoreCase("both"));
    }

    @Override
    public boolean isNewHomepageEnabled() {
        return newHomepageEnabled;

    }

    @Override
    public ArrayList getSamlLoginCookiesToPersist() {
        // Verify that we currently have no cookies set.
        if (samlCookies.isEmpty()) {
            // Check if we have entries in the options that exist for SAML Login Cookies.
            String stringEntries = (String) this.options.getOrDefault("SAMLLOGINCOOKIESTOPERSIST", "");

            // Verify that we have one or more entries.
            if (!StringUtils.isNullOrWhiteSpace(stringEntries)) {
                // Entries are trimmed but empty ones are kept, so "a, ,b" gives a, an empty string
                // and b. Once the list is filled it is returned as is, even if the options change
                // later.
                ArrayList<String> scookies = new ArrayList<String>(Arrays.asList(stringEntries.split(",")));
                for (String cookie : scookies) {
                    samlCookies.add(cookie.trim());
                }
            }
        }
        return samlCookies;
    }

    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        // Check if we're already holding a value.
        if (samlCookieDomain == null) {
            // Grab whatever is in Options at the present time.
            samlCookieDomain = (String) this.options.getOrDefault("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST", "");
        }
        return samlCookieDomain;
    }

    @Override
    public boolean isSamlLoginSecondaryMethod() {
        if (samlSecondaryMethod == null) {
            // Read once; accepts the same values as isUsernamePasswordLoginDisabled, and an absent
            // key means "false".
            this.samlSecondaryMethod = (String) this.options.getOrDefault("SAMLLOGINISSECONDARYMETHOD", "false");
        }

        if (samlSecondaryMethod == null) {
            return false;
        }

        return (samlSecondaryMethod.equals("1")
                || samlSecondaryMethod.equalsIgnoreCase("true")
                || samlSecondaryMethod.equalsIgnoreCase("android")
                || samlSecondaryMethod.equalsIgnoreCase("both"));
    }

    @Override
    public String getFaqUrl() {
        return faqUrl;
    }

    private void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }

    @Override
    public boolean getHasAcordexLicense() {
        // False when there is no brand theme; otherwise the theme decides.
        BrandedTheme brandTheme = getBrandTheme();
        return brandTheme != null && brandTheme.hasAcordexLicense();
    }

    private void setCentralIcBaseUrl(String centralIcBaseUrl) {
        this.centralIcBaseUrl = centralIcBaseUrl;
    }

    private String getCentralIcBaseUrl() {
        // Empty when the option was never set; createLightweightCopy uses this value as the copy's
        // url.
        return Optional.ofNullable(centralIcBaseUrl).orElse("");
    }

    private String getUserNamePrefKey() {
        // A fixed prefix plus the org ID, so each organization keeps its own saved username.
        return "Preference_UserName" + getOrgId();
    }

    private String getCentralUserNamePrefKey(String identifier) {
        // Central keys take an explicit identifier, either getOrgId() or getDxoId(), instead of
        // always the org ID.
        return "Preference_CentralUserName" + identifier;
    }

    private String getCentralPasskeyPrefKey(String identifier) {
        return "Preference_CentralPasskeyState" + identifier;
    }

    @Override
    public String getWebsiteBrandingUrl() {
        return websiteBrandingUrl;
    }

    private void setWebsiteBrandingUrl(String websiteBrandingUrl) {
        this.websiteBrandingUrl = websiteBrandingUrl;
    }
    // endregion

    @Override
    public boolean equals(Object obj) {
        // Only the org ID takes part, compared case-sensitively, and two null IDs are equal.
        // getClass is compared, so a subclass instance never equals a base instance.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WebServer other = (WebServer) obj;
        if (this.getOrgId() == null) {
            if (other.getOrgId() != null)
                return false;
        } else if (!getOrgId().equals(other.getOrgId()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: 31 * 1 plus the org ID's hash, so a null ID hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.orgId == null) ? 0 : this.orgId.hashCode());
        return result;
    }

    @Override
    public String getMyChartBrandName() {
        // A null brand name reads as an empty string.
        return Optional.ofNullable(myChartBrandName).orElse("");
    }

    @Override
    public String getIdentifier() {
        // Search identity is the org ID, matching equals.
        return orgId;

    }

    @Override
    public boolean isPreloginBuildAvailable() {
        return hasPreloginBuild;
    }

    private void applyUseNewHomepage(String stringBool) {
        // Blank text leaves the flag untouched; any text other than "true" in some case turns it
        // off.
        if (StringUtils.isNullOrWhiteSpace(stringBool)) {
            return;
        }

        boolean useNewHomepage = Boolean.parseBoolean(stringBool);
        setUseNewHomepage(useNewHomepage);
    }

    public void applyAppReviewCardDisabled(String stringBool) {
        // Same rule as applyUseNewHomepage: blank text is ignored and only "true" in any case
        // turns the flag on.
        if (StringUtils.isNullOrWhiteSpace(stringBool)) {
            return;
        }

        boolean appReviewCardDisabled = Boolean.parseBoolean(stringBool);
        setAppReviewCardDisabled(appReviewCardDisabled);
    }

    @Override
    public void setPreloginConfig(MyChartCentralPreloginConfig val) {
        preloginConfig = val;
    }

    @Override
    public void saveCentralLoginInfo(String identifier, MyChartCentralLoginInfo loginInfo) {
        // A blank identifier does nothing.
        if (StringUtils.isNullOrWhiteSpace(identifier)) {
            return;
        }

        // A blank username, or username saving turned off app-wide, erases both central keys
        // instead of saving.
        if (StringUtils.isNullOrWhiteSpace(loginInfo.getUsername()) || MyChartManager.isSaveUsernameDisabled()) {
            PreferenceStore.remove(getCentralUserNamePrefKey(identifier));
            PreferenceStore.remove(getCentralPasskeyPrefKey(identifier));
            return;
        }

        PreferenceStore.putString(getCentralUserNamePrefKey(identifier), loginInfo.getUsername());
        // The passkey state is stored as text and read back with valueOf, so it must be saved
        // under the constant's name. Saving central info also removes the plain saved username, so
        // only one kind is kept.
        PreferenceStore.putString(getCentralPasskeyPrefKey(identifier), String.valueOf(loginInfo.getPasskeyState()));
        clearSavedUsername();
    }


    @Override
    public MyChartCentralLoginInfo getCentralLoginInfo(String identifier) {
        if (StringUtils.isNullOrWhiteSpace(identifier)) {
            return null;
        }

        String username = PreferenceStore.getStringOrDefault(getCentralUserNamePrefKey(identifier), "");
        // A missing passkey key defaults to "NONE", while an unrecognized stored value makes
        // valueOf throw IllegalArgumentException. The username defaults to empty, so an identifier
        // with nothing saved still gets an object back.
        MyChartCentralLoginInfo.PasskeyState passkeyState = MyChartCentralLoginInfo.PasskeyState.valueOf(PreferenceStore.getStringOrDefault(getCentralPasskeyPrefKey(identifier), "NONE"));
        return new MyChartCentralLoginInfo(username, passkeyState, this);
    }

    @Override
    public boolean hasSupportInfo() {
        // True when any one of the support email, phone number or FAQ URL is non-blank.
        return !StringUtils.isNullOrWhiteSpace(getSupportEmail())
                || !StringUtils.isNullOrWhiteSpace(getSupportPhoneNumber())
                || !StringUtils.isNullOrWhiteSpace(getFaqUrl());
    }

    @Override
    public String getSupportEmail() {
        return supportEmail;
    }

    @Override
    public String getSupportPhoneNumber() {
        return supportPhoneNumber;
    }

    @Override
    public String getLoginIdLabelText() {
        // Raw server label, without the context fallback that getLoginIdLabel applies.
        return loginIdLabel;
    }

    @Override
    public String getLoginPwLabelText() {
        return loginPwLabel;
    }

    @Override
    public String getLoginUrl() {
        // Null unless the branded factory set it.
        return loginUrl;
    }

    @Override
    public ArrayList getSearchKeywords() {
        // Keywords are the organization name, then the brand name unless it equals the standard
        // app name ignoring case, then every main and former mnemonic; an absent mnemonic option
        // adds an empty string. The static application context must be set before this runs.
        ArrayList list = new ArrayList();
        list.add(getOrganizationName());
        if (!MyChartManager.applicationContext.getString(R.string.wp_standard_app_name_name).equalsIgnoreCase(getMyChartBrandName())) {
            list.add(getMyChartBrandName());
        }
        list.addAll(Arrays.asList(getMnemonics()));
        list.addAll(Arrays.asList(getFkMnemonics()));
        return list;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringIdentifier) {
        // Both overloads pass only the context and a mapped CustomStrings type, so the result does
        // not depend on this instance's fields.
        return CustomStrings.getString(context, CustomStrings.StringType.getStringType(stringIdentifier));
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringIdentifier, Map<String, String> injectedParams) {
        return CustomStrings.getFormattedString(context, CustomStrings.StringType.getStringType(stringIdentifier), injectedParams);
    }

    @Override
    public int getPrimaryColor(Context context) {
        // The primary color always comes from ServerColors; the bar tint colors below first ask
        // the brand theme for an override and use ServerColors only when it returns null.
        return new ServerColors(context, this).getPrimaryColor();
    }

    @Override
    public int getBarTintColor(Context context) {
        Integer fromBrand = getBrandTheme().getBrandedColorOverride(context, IPETheme.BrandedColor.BAR_TINT_COLOR);

        if (fromBrand != null) {
            return fromBrand;
        }

        return new ServerColors(context, this).getBarTintColor();
    }

    @Override
    public int getStatusBarTintColor(Context context) {
        Integer fromBrand = getBrandTheme().getBrandedColorOverride(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR);

        if (fromBrand != null) {
            return fromBrand;
        }

        return new ServerColors(context, this).getStatusBarTintColor();
    }

    @Override
    public int getBarButtonColor(Context context) {
        // Button and text colors come straight from the brand theme's resolver.
        return getBrandTheme().resolveBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);
    }

    @Override
    public int getBarTextColor(Context context) {
        return getBrandTheme().resolveBrandedColor(context, IPETheme.BrandedColor.BAR_TEXT_COLOR);
    }

    @Override
    public int getNeutralButtonColor(Context context) {
        // The neutral button colors come from the default theme, not this organization's.
        return PrivacyPolicyLinks.getDefaultTheme().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
    }

    @Override
    public int getNeutralButtonTextColor(Context context) {
        return PrivacyPolicyLinks.getDefaultTheme().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    @Override
    public String getLoginImagePath() {
        return getLoginImageUrl();
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String webServerName) throws IOException, XmlPullParserException {
        // Reads events until the parser leaves the element named webServerName, handling each
        // start tag by case-insensitive name; unknown tags are passed over one event at a time.
        int eventType = parser.next();
        while (ServiceResponseParser.isInElement(parser, eventType, webServerName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = ServiceResponseParser.getTagName(parser);
                // OrgID and DxoID are tested with their own ifs; the chain starting at country
                // covers the remaining tags.
                if (name.equalsIgnoreCase("OrgID")) {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("DxoID")) {
                    setDxoId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (name.equalsIgnoreCase("name")) {
                    setOrganizationName(parser.nextText());
                } else if (name.equalsIgnoreCase("MyChartBrandName")) {
                    setMyChartBrandName(parser.nextText());
                } else if (name.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (name.equalsIgnoreCase("url")) {
                    setUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (name.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPwLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("ArrayOfOptions")) {
                    // Option pairs are merged into the existing map rather than a new one. Right
                    // after, options that have their own fields are copied out, so their getters
                    // need no map lookup.
                    ServiceResponseParser.parseKeyValueArray("ArrayOfOptions", "key", "value", parser, options);

                    if (options.containsKey("USENEWHOMEPAGE")) {
                        applyUseNewHomepage((String) options.get("USENEWHOMEPAGE"));
                    }
                    if (options.containsKey("TURNOFFARCARD")) {
                        applyAppReviewCardDisabled((String) options.get("TURNOFFARCARD"));
                    }
                    if (options.containsKey("TURNOFFONBOARDINGSECONDARYLOGIN")) {
                        // Boolean.parseBoolean means only "true" in any case turns it on.
                        setOnboardingSecondaryLoginDisabled(Boolean.parseBoolean((String) options.get("TURNOFFONBOARDINGSECONDARYLOGIN")));
                    }
                    if (options.containsKey("SUPPORTPHONENUMBER")) {
                        setSupportPhoneNumber((String) options.get("SUPPORTPHONENUMBER"));
                    }
                    if (options.containsKey("SUPPORTEMAILADDRESS")) {
                        setSupportEmail((String) options.get("SUPPORTEMAILADDRESS"));
                    }
                    if (options.containsKey("FAQURL")) {
                        setFaqUrl((String) options.get("FAQURL"));
                    }
                    // An empty override leaves formatterLocale unchanged.
                    if (options.containsKey("FORMATTERLOCALEOVERRIDE") && !TextUtil.isNullOrEmpty((String) options.get("FORMATTERLOCALEOVERRIDE"))) {
                        setFormatterLocale(PELocale.fromCode((String) options.get("FORMATTERLOCALEOVERRIDE")));
                    }
                    if (options.containsKey("MYCHARTCENTRALICBASEURL")) {
                        setCentralIcBaseUrl((String) options.get("MYCHARTCENTRALICBASEURL"));
                    }
                } else if (name.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                } else if (name.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("hasPreloginBuild")) {
                    setHasPreloginBuild(Boolean.parseBoolean(parser.nextText()));
                } else if (name.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }

            // nextText leaves the parser on the element's end tag, so this advance moves past it
            // to the next event.
            eventType = parser.next();
        }
    }

    @Override
    public WebServer createLightweightCopy() {
        WebServer webServer = new WebServer();

        // The copy points at the central base URL, empty when unset, instead of this server's URL.
        // options and allowedHosts are shared by reference, so changes through either instance
        // show in both; fields not copied, such as labels and theme, keep their defaults.
        webServer.url = getCentralIcBaseUrl();
        webServer.orgId = this.orgId;
        webServer.dxoId = this.dxoId;
        webServer.organizationName = this.organizationName;
        webServer.websiteName = this.websiteName;
        webServer.myChartBrandName = this.myChartBrandName;
        webServer.loginBanner = this.loginBanner;
        webServer.loginConfigUrl = this.loginConfigUrl;
        webServer.hasPreloginBuild = this.hasPreloginBuild;
        webServer.websiteBrandingUrl = this.websiteBrandingUrl;
        webServer.samlSecondaryMethod = this.samlSecondaryMethod;
        webServer.options = this.options;
        webServer.allowedHosts = this.allowedHosts;
        webServer.faqUrl = this.faqUrl;

        return webServer;
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        MyChartUser myChartUser = FeatureFlags.getCurrentUser();
        // Without a current user every feature reads as unavailable, including ones decided
        // outside the user's feature sets.
        if (myChartUser == null) {
            return false;
        }
        // Each case checks one release's feature set from the current user; a feature with no case
        // falls through to false.
        switch (feature) {
            //available in 2014
            case PATIENT_ENTERED_FLOWSHEETS:
                return myChartUser.getAvailable2014Features().contains(EpicServicesAvailable2014.PatientEnteredFlowsheets);
            //available in 2015
            case MOBILE_OPTIMIZED_WEB:
                return myChartUser.getAvailable2015Features().contains(EpicServicesAvailable2015.MobileOptimizedWeb);
            //available in 2016
            case PROVIDER_PHOTOS:
                return myChartUser.getAvailable2016Features().contains(EpicServicesAvailable2016.PROVIDER_PHOTOS);
            case PATIENT_FRIENDLY_NAME:
                return myChartUser.getAvailable2016Features().contains(EpicServicesAvailable2016.PATIENT_FRIENDLY_NAME);
            case TEST_RESULTS:
                return myChartUser.getAvailable2016Features().contains(EpicServicesAvailable2016.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return myChartUser.getAvailable2016Features().contains(EpicServicesAvailable2016.CLINICAL_INFO);
            case PATIENT_ESTIMATES:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.PATIENT_ESTIMATES);
            //available in 2017
            case TO_DO:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.TODO);
            case MARK_HMTOPIC_COMPLETE:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.MARK_HMTOPIC_COMPLETE);
            case SHARE_EVERYWHERE:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.SHARE_EVERYWHERE);
            case HAPPY_TOGETHER:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.HAPPY_TOGETHER);
            case CARETEAM_SCHEDULING:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.CARETEAM_SCHEDULING);
            case MYC3_PERSONALIZATION:
                return myChartUser.getAvailable2017Features().contains(EpicServicesAvailable2017.MYC3_PERSONALIZATION);
            //available in 2018
            case EDUCATION:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.EDUCATION);
            case PROBLEM_LIST:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.ENCOUNTERSPECIFIC_MEDICATIONS);
            case MO_DIRECT_URL:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.MO_DIRECT_URL);
            case HAPPENING_SOON:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.HAPPENING_SOON);
            case TREATMENT_TEAM:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.TREATMENT_TEAM);
            case MYC3_NOTIFICATION_SETTINGS:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.MYC3_NOTIFICATION_SETTINGS);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.MYCVC_TIMEZONE_CUSTOMIZATION);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return myChartUser.getAvailable2018Features().contains(EpicServicesAvailable2018.NPP_MOBILE_OPTIMIZED_JUMP);
            //available in 2019
            case HOME_PAGE:
                // Needs the server's HomePage flag plus either its UseHomePage flag or this
                // server's useNewHomepage setting.
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.HomePage)
                        && (myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.UseHomePage)
                        || isUseNewHomepage());
            case TO_DO_PROGRESS:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.TODO_PROGRESS);
            case PATIENT_CREATED_TASK:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.PATIENT_CREATED_TASK);
            case HM_SCHEDULING:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.HMScheduling);
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TWO_FACTOR_OPT_IN:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.TwoFactorOptIn);
            case H2G_ACTIONS:
                // Decided by AppNavigator, not by the user's feature sets, but the user check
                // above still applies.
                return AppNavigator.isH2GActionsAvailable();
            case TREATMENT_TEAM_2019:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.PANEL_APPOINTMENTS);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.HomePage);
            //available in 2020
            case MO_MESSAGES:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_MESSAGES);
            case MO_SHORTCUT_PERSONALIZATION:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_SHORTCUT_PERSONALIZATION);
            case EXPLORE_MORE_AUDITING:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.EXPLORE_MORE_AUDITING);
            case COVID_STATUS:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.MO_TO_DO_CHANGE_DETAILS);
            case BRANDING_PATHS_LOOKUP:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.BRANDING_PATHS_LOOKUP);
            case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return myChartUser.getAvailable2020Features().contains(EpicServicesAvailable2020.TO_DO_PERSISTENT_QUESTIONNAIRES);
            //available in 2021
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.HOW_TO_VIDEOS);
            case MO_PERSONAL_INFORMATION:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_PERSONAL_INFORMATION);
            case MO_TO_DO:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_TO_DO);
            case MO_EDUCATION:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_EDUCATION);
            case COVID_PDF:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.MO_IMMUNIZATIONS);
            case PRELOGIN_COVID_STATUS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.PRELOGIN_COVID_STATUS);
            case EMMI_EDUCATION:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.EMMI_EDUCATION);
            case HOME_PAGE_MENU_AUDIT:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.HOME_PAGE_MENU_AUDIT);
            case COVID_REGISTRY_QUERY:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return myChartUser.getAvailable2021Features().contains(EpicServicesAvailable2021.COVID_CREDENTIALS_HOW_TO_VIDEO);
            //available in 2022
            case ENCOUNTER_SUMMARY_PDF_DOWNLOAD:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.ENCOUNTER_SUMMARY_PDF_DOWNLOAD);
            case H2G_COVID_VACCINE_SYNC:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.H2G_COVID_VACCINE_SYNC);
            case MO_COMMUNICATION_PREFERENCES:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_COMMUNICATION_PREFERENCES);
            case NEW_BDSD_QNR_SECURITY:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.NEW_BDSD_QNR_SECURITY);
            case FEATURE_LIBRARY:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.FEATURE_LIBRARY);
            case ACCOUNT_DEACTIVATION:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.ACCOUNT_DEACTIVATION);
            case MO_EDUCATION_IP:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_EDUCATION_IP);
            case ARRIVAL_EVENT_AUDIT:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.ARRIVAL_EVENT_AUDIT);
            case MO_APPOINTMENT_ARRIVAL:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_APPOINTMENT_ARRIVAL);
            case FEATURE_USAGE_LOGGING:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.FEATURE_USAGE_LOGGING);
            case MO_TEST_RESULTS:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_TEST_RESULTS);
            case MO_PROVIDER_DETAILS:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.MO_PROVIDER_DETAILS);
            case TWO_FACTOR_INFO_FOR_LOGIN:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.TWO_FACTOR_INFO_FOR_LOGIN);
            case SELF_REPORTED_CLINICAL_UPDATES:
                return myChartUser.getAvailable2022Features().contains(EpicServicesAvailable2022.SELF_REPORTED_CLINICAL_UPDATES);
            case REMOTE_PROXY_ACCESS:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.REMOTE_PROXY_ACCESS);
            //available in 2023
            case BDSD_MO_TEST_RESULTS:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.BDSD_MO_TEST_RESULTS);
            case PERSONAL_NOTES:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.PERSONAL_NOTES);
            case MO_PROVIDER_FINDER:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.MO_PROVIDER_FINDER);
            case NPP_FDI_LINK:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.NPP_FDI_LINK);
            case MO_APPOINTMENT_TICKET_DECLINE:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.MO_APPOINTMENT_TICKET_DECLINE);
            case MO_MY_DOCUMENTS:
                return myChartUser.getAvailable2019Features().contains(EpicServicesAvailable2019.MO_MY_DOCUMENTS);
            case DETAILED_PUSH_NOTIFICATIONS:
                return myChartUser.getAvailable2023Features().contains(EpicServicesAvailable2023.DETAILED_PUSH_NOTIFICATIONS);
            // available in 2024
            case MYCHART_CENTRAL:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL);
            case MYCHART_SEARCH:
                // Search also needs the local enable-search preference; when it is off, the
                // server's flag is not checked.
                if (!PreferenceStore.getBoolean(MyChartManager.sPrefKeyEnableSearch)) {
                    return false;
                }
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_SEARCH);
            case DECLUTTERED_QNR_NAVIGATION_BUTTONS:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.DECLUTTERED_QNR_NAVIGATION_BUTTONS);
            case MO_TRACK_MY_HEALTH:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH);
            case MO_PAPERLESS_SETTINGS:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_PAPERLESS_SETTINGS);
            case HEALTH_CONNECT:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.HEALTH_CONNECT);
            case MO_PAST_VISIT_DETAILS:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.PAST_VISIT_DETAILS);
            case EXPANDED_HOMEPAGE_SHORTCUTS:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.EXPANDED_HOMEPAGE_SHORTCUTS);
            case PATIENT_ACCESS_UPDATES:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.PATIENT_ACCESS_UPDATES);
            case MO_HEALTH_SUMMARY:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_HEALTH_SUMMARY);
            case GET_MYCHART_URL_WITH_PATIENT_CONTEXT:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.GET_MYCHART_URL_WITH_PATIENT_CONTEXT);
            case OIDC_FEDERATED_LOGOUT:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.OIDC_FEDERATED_LOGOUT);
            case SHOULD_USE_ORG_LOGO_CE:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.SHOULD_USE_ORG_LOGO_CE);
            case MYCHART_CENTRAL_DTC:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_DTC);
            case MO_SHARE_EVERYWHERE:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MO_SHARE_EVERYWHERE);
            case MYCHART_CENTRAL_ON:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_ON);
            case DRIVING_DIRECTIONS_CONSENT_ENABLED:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.DRIVING_DIRECTIONS_CONSENT_ENABLED);
            case MYCHART_CENTRAL_V1:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.MYCHART_CENTRAL_V1);
            case PASSKEY_LOGIN:
                return myChartUser.getAvailable2024Features().contains(EpicServicesAvailable2024.PASSKEY_LOGIN_ENABLED);
            //available in 2025
            case MYCHART_PREVIEW_FEATURES:
                return myChartUser.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_PREVIEW_FEATURES);
            case MYCHART_EPIC_FUN_FACTS:
                return myChartUser.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_EPIC_FUN_FACTS);
            case MYCHART_CENTRAL_SYNC:
                return myChartUser.getAvailable2025Features().contains(EpicServicesAvailable2025.MYCHART_CENTRAL_SYNC);
            case APP_HIBERNATION_ONBOARDING:
                return myChartUser.getAvailable2025Features().contains(EpicServicesAvailable2025.APP_HIBERNATION_ONBOARDING);
        }
        return false;
    }

    private void setSupportPhoneNumber(String supportPhoneNumber) {
        this.supportPhoneNumber = supportPhoneNumber;
    }

    private void setSupportEmail(String supportEmailAddress) {
        this.supportEmail = supportEmailAddress;
    }
}
