/*
 * Holds a surgical case parsed from the service XML, together with its procedures list, and
 * carries both through a Parcel. ParsedElement keeps the element's plain values, such as
 * Description, while parseChild takes over the Procedures child and fills the list through
 * ServiceResponseParser. The Parcel constructor and writeToParcel must keep the same order: base
 * state first, then the procedures.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.customobjects.ParsedElement;
import epic.mychart.android.library.utilities.ServiceResponseParser;

/**
 * A surgical case of a hospital stay: its description and its procedures.
 */
public class SurgicalCase extends ParsedElement {

    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>() {
        public SurgicalCase createFromParcel(Parcel in) {
            return new SurgicalCase(in);
        }

        public SurgicalCase[] newArray(int size) {
            return new SurgicalCase[size];
        }
    };

    /**
     * Final and filled in place, either by parseChild or by the Parcel constructor after super has
     * read the base state.
     */
    private final List<SurgicalProcedure> procedures = new ArrayList<>();

    public SurgicalCase() {
    }

    protected SurgicalCase(Parcel in) {
        super(in);
        in.readTypedList(procedures, SurgicalProcedure.CREATOR);
    }

    @Override
    protected boolean parseChild(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        if (!name.equalsIgnoreCase("Procedures")) {
            // Any other child name returns false and is left alone here.
            return false;
        }
        // The list is cleared first, so a second Procedures element replaces it instead of
        // appending to it.
        procedures.clear();
        procedures.addAll(ServiceResponseParser.parseList(parser, "SurgicalProcedure", name, SurgicalProcedure.class).getItems());
        return true;
    }

    public List<SurgicalProcedure> getProcedures() {
        // The live list, not a copy: changes made through it change this case.
        return procedures;
    }

    public String getDescription() {
        return getValue("Description");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base state to match the read order in the Parcel constructor; changing
        // one order without the other would misread the parcel.
        out.writeTypedList(procedures);
    }
}
