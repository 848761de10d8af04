package com.brivitra.patientengagement.core.session.theme;

/**
 * Supplies the branded images of an organization to a branded theme.
 */
public interface IBrandedAssetsProvider {

    /** URL of the organization's header image, or null/blank for the bundled one. */
    String getHeaderImageUrl();

    /** URL folder that the organization's image file names are appended to, or null/blank. */
    String getBaseImageUrlPath();

    /** Whether the organization's document images are licensed for display through Acordex. */
    boolean hasAcordexLicense();
}
