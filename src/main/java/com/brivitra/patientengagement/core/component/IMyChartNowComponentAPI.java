/*
 * Declares a single call that shows or hides this feature.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Component API of MyChart Now.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {

    void setMyChartNowVisible(boolean visible);
}
