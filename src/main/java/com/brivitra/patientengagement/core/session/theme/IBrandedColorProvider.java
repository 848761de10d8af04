package com.brivitra.patientengagement.core.session.theme;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Supplies the branded colours of an organization to a branded theme.
 */
public interface IBrandedColorProvider {

    /**
     * The organization's ARGB colour for {@code color}, or null when it brands no such colour.
     */
    Integer getBrandedColor(IPETheme.BrandedColor color);
}
