/*
 * Declares the medications feature's on-or-off check and its screen for other components.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * Interface for the component that declares public Medications APIs.
 */
public interface IMedicationsBridgingComponentAPI extends IComponentAPI {

    /**
     * Whether the medications feature is turned on.
     */
    boolean isMedicationsEnabled();

    /** The medication list: the MyChart web page where the server offers it, else the native list. */
    Fragment getMedicationsFragment();
}
