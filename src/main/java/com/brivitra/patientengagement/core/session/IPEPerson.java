package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.ImageDownloadListener;

/**
 * A person the app shows data for: the signed-in user or one of the patients they may access.
 */
public interface IPEPerson {

    /** The server's identifier of this person, unique within the organization. */
    String getIdentifier();

    /** The name the app shows for this person. */
    String getNickname();

    /** Whether this person holds the named server security point. */
    boolean hasSecurityPoint(String securityPoint);

    /**
     * Loads this person's photo and reports it to the listener.
     *
     * @param forceReload true to fetch the photo again even when a copy is held
     */
    void getPhoto(Context context, boolean forceReload, ImageDownloadListener listener);
}
