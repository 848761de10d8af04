package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * The organization an appointment or other record belongs to.
 */
public class OrganizationInfo extends ParsedElement {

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

    protected OrganizationInfo(Parcel in) {
        super(in);

    }

    public String getOrganizationID() {
        return getValue("OrganizationID");
    }

    /** Whether the organization is another one than the signed-in user's own (a linked organization). */
    public boolean isExternal() {
        return getBoolean("IsExternal", false);
    }

    public String getOrganizationName() {
        return getValue("OrganizationName");
    }

    public void setOrganizationName(String name) {
        setValue("OrganizationName", name);
    }
}
