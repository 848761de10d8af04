package com.brivitra.patientengagement.core.session.theme;

/**
 * Supplies the branded colours of an organization to a branded theme.
 */
public interface IBrandedColorProvider {
}
