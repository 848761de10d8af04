package com.brivitra.patientengagement.core.session.theme;

/**
 * Supplies the branded images of an organization to a branded theme.
 */
public interface IBrandedAssetsProvider {
}
