/*
 * Each key holds at most one API, because registering again under a key replaces the earlier one.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The keys under which component APIs are registered with {@link ComponentAPIProvider}.
 */
public enum ComponentAPIKey {
    Application,
    Authentication,
    DeepLinkManager,
    HomePage,
    MyChartNow,
    MyChartRef,
    Onboarding
}
