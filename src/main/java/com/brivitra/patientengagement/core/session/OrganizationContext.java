/*
 * Pairs one organization with the list of its signed-in users.
 */
package com.brivitra.patientengagement.core.session;

import java.util.List;

/**
 * An organization and the users signed in to it.
 */
public interface OrganizationContext {

    IPEOrganization getOrganization();

    List<IPEUser> getUsers();
}
