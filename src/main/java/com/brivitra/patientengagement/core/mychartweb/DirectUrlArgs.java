/*
 * Bundles what is needed to open a page straight from its URL, and carries it across a Parcel. The
 * user context is not parcelled itself but written through LiveParcelValues, so after the process
 * is recreated getUserContext can return null, and callers must allow for that.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A page opened by its URL rather than through a MyChart session: the URL, the domains it may
 * navigate within, the host it counts as its own, and the user it is opened for.
 */
public class DirectUrlArgs implements Parcelable {

    private final String url;
    private final List<String> allowedDomains;
    private final String host;
    private final UserContext userContext;

    /**
     * @param host the page's own host; null for the URL's host
     */
    public DirectUrlArgs(String url, List<String> allowedDomains, String host, UserContext userContext) {
        this.url = url;
        // Copied so the caller's list stays separate; null becomes an empty list, so
        // getAllowedDomains never returns null for objects built here.
        this.allowedDomains = allowedDomains == null ? new ArrayList<>() : new ArrayList<>(allowedDomains);
        this.host = host;
        this.userContext = userContext;
    }

    /**
     * Fields are read in the order writeToParcel writes them, with the user context last to match.
     */
    protected DirectUrlArgs(Parcel in) {
        url = in.readString();
        allowedDomains = in.createStringArrayList();
        host = in.readString();
        userContext = LiveParcelValues.read(in, UserContext.class);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<String> getAllowedDomains() {
        return allowedDomains;
    }

    public String getHost() {
        return host;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeStringList(allowedDomains);
        dest.writeString(host);
        // Writes a tag followed by either the value or a handle to the live object.
        LiveParcelValues.write(dest, userContext);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DirectUrlArgs> CREATOR = new Creator<DirectUrlArgs>() {
        @Override
        public DirectUrlArgs createFromParcel(Parcel in) {
            return new DirectUrlArgs(in);
        }

        @Override
        public DirectUrlArgs[] newArray(int size) {
            return new DirectUrlArgs[size];
        }
    };
}
