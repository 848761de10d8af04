/*
 * Wraps the parsed children of a category element and exposes its Name value; parcelling is
 * handled by ParsedElement.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named category, such as an appointment's visit type.
 */
public class Category extends ParsedElement {

    /**
     * Rebuilds a Category from the count and key-value pairs that ParsedElement.writeToParcel
     * wrote.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category() {
    }

    protected Category(Parcel in) {
        super(in);
    }

    public String getName() {
        // The key is matched ignoring case, so a child named Name, name or NAME gives this value.
        return getValue("Name");
    }

    public void setName(String name) {
        setValue("Name", name);
    }
}
