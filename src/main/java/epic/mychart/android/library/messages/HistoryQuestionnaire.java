/*
 * Parcelable element type whose state comes entirely from ParsedElement. It adds only the creator
 * and constructors needed to parcel it as its own type.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.ParsedElement;

/**
 * A history questionnaire attached to an appointment, as the service's HistoryQuestionnaire element gives it.
 */
public class HistoryQuestionnaire extends ParsedElement {

    /**
     * Parcel uses this public static CREATOR to rebuild the subtype rather than the base type.
     */
    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };

    public HistoryQuestionnaire() {
    }

    protected HistoryQuestionnaire(Parcel in) {
        // All state is read by ParsedElement's parcel constructor; nothing more is read here.
        super(in);

    }
}
