package com.brivitra.patientengagement.core.deeplink;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Collection;

/**
 * A link into a feature of the app, opened once the user is signed in. It is Serializable so it
 * can travel as an Intent extra.
 */
public interface IDeepLink extends Serializable {

    /**
     * @return The options that change how the link is opened; callers add to this collection.
     *         Null when the link takes no options.
     */
    @Nullable
    Collection<DeepLinkOption> getOptions();
}
