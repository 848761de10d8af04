/*
 * Declares the single entry other components use to get the Health Summary screen as a Fragment.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Interface for the component that declares public Health Summary APIs.
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {

    Fragment getHealthSummaryFragment(Context context);
}
