/*
 * Records the details the WebView gives for a download and carries them across a Parcel, for
 * example through the confirmation dialog's arguments. createDownloadRequest turns them into a
 * DownloadManager request that reuses the page's cookies, its user agent and the app's extra
 * header fields, so the download is made with the same session as the page.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Map;

/**
 * A file a MyChart page offers for download, as the WebView reported it. Null values and a
 * length of -1 mean unknown.
 */
public class FileDownloadArgs implements Parcelable {

    private final String url;
    private final String userAgent;
    private final String contentDisposition;
    private final String mimeType;
    private final long contentLength;

    public FileDownloadArgs(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    protected FileDownloadArgs(Parcel in) {
        url = in.readString();
        userAgent = in.readString();
        contentDisposition = in.readString();
        mimeType = in.readString();
        contentLength = in.readLong();
    }

    /**
     * A request for the system download manager: sent with the page's cookies, the app's header
     * fields and the page's user agent, saved under Downloads with the file's own name, and
     * described with the organization's name.
     */
    public DownloadManager.Request createDownloadRequest(Context context, UserContext userContext) {
        // The name comes from the content disposition when present, otherwise from the URL and
        // MIME type; it is used both as the title and as the saved file name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (mimeType != null) {
            request.setMimeType(mimeType);
        }
        // Cookies the WebView holds for this URL; this is null when there are none, and then no
        // Cookie header is sent.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        if (userAgent != null) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        // Header fields are read as they stand at the time of the call, so the website name is
        // sent only while an organization is current.
        for (Map.Entry<String, String> header : HttpHeaderFieldsManager.getInstance().getHeaders().entrySet()) {
            request.addRequestHeader(header.getKey(), header.getValue());
        }
        request.setTitle(fileName);
        // userContext must be non-null; only its organization's name is used, and without one the
        // request has no description.
        IPEOrganization organization = userContext.getOrganization();
        if (organization != null && organization.getOrganizationName() != null) {
            request.setDescription(organization.getOrganizationName());
        }
        // The notification shows while the file downloads and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        return request;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor; contentLength goes last, as a long.
        dest.writeString(url);
        dest.writeString(userAgent);
        dest.writeString(contentDisposition);
        dest.writeString(mimeType);
        dest.writeLong(contentLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileDownloadArgs> CREATOR = new Creator<FileDownloadArgs>() {
        @Override
        public FileDownloadArgs createFromParcel(Parcel in) {
            return new FileDownloadArgs(in);
        }

        @Override
        public FileDownloadArgs[] newArray(int size) {
            return new FileDownloadArgs[size];
        }
    };
}
