/*
 * Exposes only an organization's link type, as an int code.
 */
package com.brivitra.patientengagement.core.model;

/**
 * The organization a piece of patient data comes from.
 */
public interface IOrganizationInfo {
    int getOrganizationLinkType();
}
