package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.ImageDownloadListener;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A person the app shows data for: the signed-in user or one of the patients they may access.
 */
public interface IPEPerson {

    /** The server's identifier of this person, unique within the organization. */
    String getIdentifier();

    /** The name the app shows for this person. */
    String getNickname();

    /** The address of the server's web services for this person. */
    String getWebServiceUrl(UrlType urlType);

    /** The access token of this person's session, for signed-in server calls. */
    String getAccessToken();

    /** The cookie that keeps this person's calls on the same server, or null. */
    String getSessionAffinityCookie();

    /** Whether this person holds the named server security point. */
    boolean hasSecurityPoint(String securityPoint);

    /**
     * Loads this person's photo and reports it to the listener.
     *
     * @param forceReload true to fetch the photo again even when a copy is held
     */
    void getPhoto(Context context, boolean forceReload, ImageDownloadListener listener);
}
