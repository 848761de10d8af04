/*
 * Holds a provider's values by name, filled either from XML through ParsedElement or by the field
 * constructor, plus an optional Department parsed from a child element. readsDepartment decides
 * whether that child is kept. The flag travels through the Parcel together with the department, so
 * a rebuilt provider behaves the same. writeToParcel and the Parcel constructor must handle their
 * extra values in the same order, after the base class's values.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * A provider an appointment is with, and the department they work in.
 */
public class Provider extends ParsedElement {

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    /**
     * Set once at construction; it changes only what parseChild keeps, not what it reads.
     */
    private final boolean readsDepartment;
    private Department department;

    /** A provider that reads its Department child element. */
    public Provider() {
        this(true);
    }

    /**
     * @param readsDepartment Whether parsing reads the provider's Department child element into
     *                        {@link #getDepartment()}; when false that element is skipped.
     */
    public Provider(boolean readsDepartment) {
        this.readsDepartment = readsDepartment;
    }

    /** A provider known from its fields rather than from XML. */
    public Provider(String id, String name, String photoUrl, String specialty, String departmentName, boolean isPcp,
                    boolean canMessage, boolean canSchedule, boolean isCareTeam, String organizationId, boolean isExternal,
                    String role, String phoneNumber, boolean readsDepartment) {
        this(readsDepartment);
        // names and values are parallel arrays in which entry i of one belongs to entry i of the
        // other, so a new field needs an entry in both at the same index.
        String[] names = {"ID", "Name", "PhotoURL", "Specialty", "DepartmentName", "IsPCP", "CanMessage", "CanSchedule",
                "IsCareTeam", "OrganizationID", "IsExternal", "Role", "Phone"};
        Object[] values = {id, name, photoUrl, specialty, departmentName, isPcp, canMessage, canSchedule, isCareTeam,
                organizationId, isExternal, role, phoneNumber};
        for (int i = 0; i < names.length; i++) {
            // Booleans become "true" or "false" through toString; null arguments are stored as
            // null.
            setValue(names[i], values[i] == null ? null : values[i].toString());
        }
    }

    protected Provider(Parcel in) {
        super(in);
        // Read in the order writeToParcel wrote them: first the flag as 1 or 0, then the
        // department, which may be null.
        readsDepartment = in.readInt() != 0;
        department = in.readParcelable(Department.class.getClassLoader());
    }

    @Override
    protected boolean parseChild(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // Returns false for any child other than Department, leaving it to the caller; the name
        // matches without regard to case.
        if (!name.equalsIgnoreCase("Department")) {
            return false;
        }
        Department parsed = new Department();
        // Parsed even when it is not kept, so the whole element is read through in both cases.
        parsed.parseFromXml(parser, name);
        if (readsDepartment) {
            department = parsed;
        }
        return true;
    }

    public String getLocationName() {
        return getValue("LocationName");
    }

    public String getName() {
        return getValue("Name");
    }

    public String getPhotoUrl() {
        return getValue("PhotoURL");
    }

    public String getSpecialty() {
        return getValue("Specialty");
    }

    public String getRole() {
        return getValue("Role");
    }

    /** @return The provider's department, or null. */
    public Department getDepartment() {
        return department;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(readsDepartment ? 1 : 0);
        out.writeParcelable(department, flags);
    }
}
