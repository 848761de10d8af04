/*
 * Extends an organization context with its signed-in user and that user's patients, and compares
 * two contexts by user and organization identifiers.
 */
package com.brivitra.patientengagement.core.session;

import java.util.List;
import java.util.Objects;

/**
 * The signed-in user, the organization they signed in to, and the patients they may open.
 */
public interface UserContext extends OrganizationContext {

    IPEUser getUser();

    List<IPEPatient> getPatients();

    /**
     * Whether the other context is for the same user of the same organization, by identifier. A
     * null context is never the same.
     */
    default boolean isSameUser(UserContext other) {
        if (other == null) {
            return false;
        }
        IPEUser user = getUser();
        IPEUser otherUser = other.getUser();
        IPEOrganization organization = getOrganization();
        IPEOrganization otherOrganization = other.getOrganization();
        // Identifiers are compared exactly, case included, and two missing identifiers count as
        // equal; for example, user A at organization X is not the same as user A at organization
        // x.
        return Objects.equals(user == null ? null : user.getIdentifier(), otherUser == null ? null : otherUser.getIdentifier())
                && Objects.equals(organization == null ? null : organization.getIdentifier(),
                        otherOrganization == null ? null : otherOrganization.getIdentifier());
    }
}
