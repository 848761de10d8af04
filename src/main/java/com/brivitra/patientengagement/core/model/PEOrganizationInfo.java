/*
 * Carries one organization's id, name, logo URL, link type and three flags, and moves them between
 * components as a Parcelable. The logo URL doubles as the image URL the image loader asks for, and
 * the link type is an int matching an OrganizationLinkType value. The constructors chain to the
 * six-argument one, which sets every field. The parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;

/**
 * An organization whose MyChart pages or data are shown: its id, name and logo, how it is linked
 * to the user's organization, and whether it is an external (Happy Together) organization. Its
 * logo can be loaded with the image loader.
 */
public class PEOrganizationInfo implements IOrganizationInfo, ICacheableImageDataSource, Parcelable {

    /** How the organization is linked to the user's own organization. */
    public enum OrganizationLinkType {
        /**
         * The int passed to each constant is what getValue returns and what the linkType field
         * holds; for example, Dxr stores 1.
         */
        None(0),
        Dxr(1);

        private final int value;

        OrganizationLinkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String organizationId;
    private String organizationName;
    private String logoUrl;
    /**
     * Kept as a raw int, not the enum, so any int passed in is held and parcelled as it is.
     */
    private int linkType;
    private boolean external;
    private boolean remoteOrg;
    private boolean payviderPayer;

    /** An empty organization: no id, name or logo, and not external. */
    public PEOrganizationInfo() {
        // Link type 0 matches OrganizationLinkType.None.
        this("", "", "", 0, false);
    }

    public PEOrganizationInfo(String organizationId, String organizationName, String logoUrl, int linkType, boolean external) {
        this(organizationId, organizationName, logoUrl, linkType, external, false);
        // Overrides the remote flag that the six-argument constructor set from external, so
        // organizations built this way are not remote unless setRemoteOrg is called later;
        // payviderPayer stays false.
        this.remoteOrg = false;
    }

    /**
     * An organization named by launch parameters: it is a remote organization when external.
     */
    public PEOrganizationInfo(String organizationId, String organizationName, String logoUrl, int linkType,
                              boolean external, boolean payviderPayer) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.logoUrl = logoUrl;
        this.linkType = linkType;
        this.external = external;
        // Remote follows external here: for example, external true gives isRemoteOrg true until
        // setRemoteOrg changes it.
        this.remoteOrg = external;
        this.payviderPayer = payviderPayer;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans come back from ints,
     * where any non-zero value is true.
     */
    protected PEOrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        logoUrl = in.readString();
        linkType = in.readInt();
        external = in.readInt() != 0;
        remoteOrg = in.readInt() != 0;
        payviderPayer = in.readInt() != 0;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public String getImageUrl() {
        return logoUrl;
    }

    @Override
    public int getOrganizationLinkType() {
        return linkType;
    }

    /** Whether the organization is another one than the user's own. */
    public boolean isExternal() {
        return external;
    }

    /** Whether the organization was named by launch parameters rather than by the server. */
    public boolean isRemoteOrg() {
        return remoteOrg;
    }

    public void setRemoteOrg(boolean remoteOrg) {
        this.remoteOrg = remoteOrg;
    }

    /** Whether the organization is a payer that is also a provider. */
    public boolean isPayviderPayer() {
        return payviderPayer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
        dest.writeInt(linkType);
        // Booleans go out as 1 or 0 because the reader turns them back with != 0.
        dest.writeInt(external ? 1 : 0);
        dest.writeInt(remoteOrg ? 1 : 0);
        dest.writeInt(payviderPayer ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };
}
