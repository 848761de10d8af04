/*
 * Carries one configured help link. Name, URI, type, target and icon name come from the
 * organization's configuration. The icon field is transient and is assigned only through setIcon.
 * Two icon lookups exist. getIcon() returns what was set on the device. getIcon(Context) resolves
 * the configured icon name to a bundled drawable on each call, with no caching. Only the name and
 * icon have setters, so the URI, type and target stay as read.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A help link an organization shows before sign-in, such as its FAQ, a support email address or a
 * support phone number. The organization's configuration gives its name, its URI, the kind of app
 * the URI opens, the target within that app (the address or number), and optionally the name of a
 * bundled drawable to show as its icon. A missing name or icon may be filled in later.
 */
public class LoginFeature {

    /** The kind of app a login feature's URI opens. */
    public enum AppUriType {
        FAQ,
        Mail,
        Phone,
        SMS
    }

    private String name;
    private String uri;
    private AppUriType appUriType;
    private String nativeAppUriTarget;
    private String iconName;
    private transient IImageDataSource icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    @Nullable
    public AppUriType getAppUriType() {
        return appUriType;
    }

    /** The email address or phone number the URI opens, for Mail, Phone and SMS features. */
    public String getNativeAppUriTarget() {
        return nativeAppUriTarget;
    }

    /** The icon filled in on the device, if any. */
    @Nullable
    public IImageDataSource getIcon() {
        return icon;
    }

    public void setIcon(IImageDataSource icon) {
        this.icon = icon;
    }

    /**
     * The icon the organization named, when the app has a drawable of that name; null otherwise.
     */
    @Nullable
    public IImageDataSource getIcon(@Nullable Context context) {
        // A null context or a blank iconName gives no icon without touching resources.
        if (context == null || StringUtils.isNullOrWhiteSpace(iconName)) {
            return null;
        }
        // getIdentifier takes the bare resource name and returns 0 when this package has no
        // drawable of that name; for example, "faq" resolves only if the app has a drawable named
        // faq.
        int drawableId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // Unlike LoginMethod.getIcon, there is no fallback image: an unknown name gives null.
        return drawableId == 0 ? null : new LocalImageDataSource(context, drawableId);
    }
}
