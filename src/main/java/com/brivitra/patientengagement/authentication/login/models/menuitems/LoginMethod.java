/*
 * Holds a sign-in method's name, URI and icon name, set by the constructor or read from the
 * organization's configuration. Name and URI can be replaced later; the icon name cannot. getIcon
 * always produces an image, using a generic key drawable when the named one is missing.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Another way to sign in to an organization (e.g. SAML or OpenID), from its login configuration.
 */
public class LoginMethod {

    private String name;
    private String uri;
    private String iconName;

    public LoginMethod(String name, String uri, String iconName) {
        this.name = name;
        this.uri = uri;
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /** The method's icon from the app's drawables, or a key when the app has none by that name. */
    @NonNull
    public IImageDataSource getIcon(@NonNull Context context) {
        // A null or blank iconName skips the lookup and counts as 0, the same value getIdentifier
        // returns for an unknown name.
        int drawableId = StringUtils.isNullOrWhiteSpace(iconName) ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // Both 0 cases fall back to wp_login_method_key, so the result is never null.
        return new LocalImageDataSource(context, drawableId == 0 ? R.drawable.wp_login_method_key : drawableId);
    }
}
