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

    protected Provider(Parcel in) {
        super(in);
        readsDepartment = in.readInt() != 0;
        department = in.readParcelable(Department.class.getClassLoader());
    }

    @Override
    protected boolean parseChild(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        if (!name.equalsIgnoreCase("Department")) {
            return false;
        }
        Department parsed = new Department();
        parsed.parseFromXml(parser, name);
        if (readsDepartment) {
            department = parsed;
        }
        return true;
    }

    public String getLocationName() {
        return getValue("LocationName");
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
