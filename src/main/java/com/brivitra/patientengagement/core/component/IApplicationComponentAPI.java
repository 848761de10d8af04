package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Component API of the host application: what the other components ask of the app as a whole.
 */
public interface IApplicationComponentAPI extends IComponentAPI {

    /** The app's default theme. */
    IPETheme getTheme();
}
