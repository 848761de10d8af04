/*
 * Holds an organization's id, name, link type and externality as named values of a parsed element,
 * and can be built from any IOrganizationInfo. Every getter and setter reads or writes one of
 * those named values, so parcelling needs nothing beyond what ParsedElement keeps.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * The organization an appointment or other record belongs to.
 */
public class OrganizationInfo extends ParsedElement implements IOrganizationInfo {

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    public OrganizationInfo() {
    }

    /** A copy of the organization's link type, and of its id, name and externality when it holds them. */
    public OrganizationInfo(IOrganizationInfo info) {
        // Stored as decimal text, which getOrganizationLinkType parses back; every
        // IOrganizationInfo has a link type.
        setValue("OrganizationLinkType", String.valueOf(info.getOrganizationLinkType()));
        // Other implementations supply only the link type, which leaves id and name null and
        // isExternal false.
        if (info instanceof PEOrganizationInfo) {
            PEOrganizationInfo organization = (PEOrganizationInfo) info;
            setOrganizationId(organization.getOrganizationId());
            setOrganizationName(organization.getOrganizationName());
            setExternal(organization.isExternal());
        }
    }

    protected OrganizationInfo(Parcel in) {
        super(in);

    }

    public String getOrganizationID() {
        return getValue("OrganizationID");
    }

    public void setOrganizationId(String organizationId) {
        setValue("OrganizationID", organizationId);
    }

    /** How the organization is linked to the user's own (a PEOrganizationInfo.OrganizationLinkType value); 0 when not known. */
    @Override
    public int getOrganizationLinkType() {
        String linkType = getValue("OrganizationLinkType");
        // Example: a stored "2" gives 2.
        return linkType == null ? 0 : Integer.parseInt(linkType);
    }

    /** Whether the organization is another one than the signed-in user's own (a linked organization). */
    public boolean isExternal() {
        return getBoolean("IsExternal", false);
    }

    public void setExternal(boolean external) {
        // Written as "true" or "false"; isExternal reads it back and treats an unset value as
        // false.
        setValue("IsExternal", String.valueOf(external));
    }

    public String getOrganizationName() {
        return getValue("OrganizationName");
    }

    public void setOrganizationName(String name) {
        setValue("OrganizationName", name);
    }
}
