/*
 * Describes an organization to the rest of the app: its names, theme, images, custom texts and the
 * features it offers. Images come back through a listener rather than as a return value.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.Map;

/**
 * An organization the user's data and branding come from.
 */
public interface IPEOrganization {

    /** Organization-specific texts that the organization may override. */
    enum OrganizationCustomString {
    }

    void getBrandHeader(Context context, IImageLoaderListener listener);

    void getBrandLogo(Context context, IImageLoaderListener listener, boolean forceDarkTheme);

    boolean shouldSuppressHomepageOnboarding(Context context);

    String getOrganizationName();

    IPETheme getTheme();

    String getWebsiteName();

    String getCustomString(Context context, OrganizationCustomString stringIdentifier);

    String getCustomString(Context context, OrganizationCustomString stringIdentifier, Map<String, String> injectedParams);

    String getBaseImageUrlPath();

    boolean isFeatureAvailable(SupportedFeature feature);

    boolean getHasAcordexLicense();

    String getMyChartBrandName();

    /**
     * ContextProvider matches a patient's organization against the current one by this value.
     */
    String getIdentifier();
}
