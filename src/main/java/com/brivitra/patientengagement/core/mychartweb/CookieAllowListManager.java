/*
 * Builds the set of cookie names to keep, on each call, from whatever organization is current at
 * that moment, so the answer follows organization switches without any cached state.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import java.util.HashSet;
import java.util.Set;

/**
 * The cookies a MyChart page may leave behind when it closes: the single sign-on login cookies
 * the current organization asks to keep. Every other cookie of the page's host is expired.
 */
public final class CookieAllowListManager {

    private static final CookieAllowListManager INSTANCE = new CookieAllowListManager();

    private CookieAllowListManager() {
    }

    public static CookieAllowListManager getInstance() {
        return INSTANCE;
    }

    /** The names of the cookies to keep; empty without a current organization. */
    public Set<String> getAllowedCookieNames() {
        Set<String> names = new HashSet<>();
        // No current context, a context without an organization, or an organization that is not a
        // phonebook entry each give an empty set.
        OrganizationContext context = ContextProvider.getInstance().getCurrentContext();
        IPEOrganization organization = context == null ? null : context.getOrganization();
        if (organization instanceof IPEPhonebookEntry) {
            Iterable<?> cookies = ((IPEPhonebookEntry) organization).getSamlLoginCookiesToPersist();
            if (cookies != null) {
                for (Object cookie : cookies) {
                    if (cookie != null) {
                        // Nulls are skipped, names are trimmed and the set drops duplicates: for
                        // example, [" a", "a", null] gives {"a"}.
                        names.add(cookie.toString().trim());
                    }
                }
            }
        }
        return names;
    }
}
