/*
 * Pairs each deep-link feature constant with its host string, read through getFeatureString;
 * customer service is the only feature defined.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * The features an epichttp:// deep link can open; the feature string is the link's host.
 */
public enum DeepLinkFeatureIdentifier {
    CUSTOMER_SERVICE("customerservice");

    private final String featureString;

    DeepLinkFeatureIdentifier(String featureString) {
        this.featureString = featureString;
    }

    public String getFeatureString() {
        return featureString;
    }
}
