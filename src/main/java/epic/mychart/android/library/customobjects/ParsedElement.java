/*
 * Turns an XML element into a map from child name to text, ignoring case, and moves that map
 * through a Parcel. parseFromXml walks the element's events until the element ends, offers each
 * direct child to parseChild, and keeps the text of the children the subclass declines. getValue,
 * setValue and getBoolean read and write the same map. writeToParcel writes a count followed by
 * key and value pairs, and the Parcel constructor reads them back in that order.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.ServiceResponseParser;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * A service model that keeps the text of each plain child element of its XML element, by the
 * child's name (case ignored), and parcels those values. Subclasses read their own structured
 * children in {@link #parseChild} and name the values they offer in their getters.
 */
public abstract class ParsedElement implements IParcelable {

    /**
     * Keys are always stored lower-cased, so lookups must go through getValue or setValue to
     * match.
     */
    private final HashMap<String, String> values = new HashMap<>();

    protected ParsedElement() {
    }

    protected ParsedElement(Parcel in) {
        // Each key is read together with its value as a pair, so the map's iteration order when
        // writing does not matter.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            values.put(in.readString(), in.readString());
        }
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException {
        // Direct children sit one level below the element's start tag; deeper tags are nested
        // inside some child and are never stored themselves.
        int childDepth = parser.getDepth() + 1;
        String child = null;
        StringBuilder text = new StringBuilder();
        // For example, <Category><Name>Office Visit</Name><Id/></Category> with endTag Category
        // stores name as Office Visit and id as an empty string. A later child with the same name
        // replaces the earlier one.
        for (int type = parser.next(); ServiceResponseParser.isInElement(parser, type, endTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String name = ServiceResponseParser.getTagName(parser);
                // An element holding further elements is not a plain value.
                child = parser.getDepth() == childDepth && !parseChild(parser, name) ? name : null;
                // Text is reset at every start tag, so only text that follows the current child's
                // opening tag is collected.
                text.setLength(0);
            } else if (type == XmlPullParser.TEXT && child != null) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_TAG && child != null) {
                values.put(TextUtil.toLowerCase(child), text.toString());
                // Cleared so that text outside any direct child is not appended to a value already
                // stored.
                child = null;
            }
        }
    }

    /**
     * Reads a structured child element, on whose start tag the parser stands, leaving the parser
     * on its end tag.
     *
     * @return False when the child is not one this model reads itself; its text is then kept as a value.
     */
    protected boolean parseChild(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // The default reads nothing itself, so every direct child is treated as a plain value.
        return false;
    }

    /** @return The text of the child element of that name, or null if there was none. */
    protected String getValue(String name) {
        return values.get(TextUtil.toLowerCase(name));
    }

    protected void setValue(String name, String value) {
        values.put(TextUtil.toLowerCase(name), value);
    }

    /** @return "true" in any case gives true, other text false, and a missing value the fallback. */
    protected boolean getBoolean(String name, boolean fallback) {
        String value = getValue(name);
        // Surrounding whitespace is trimmed first, so " TRUE " gives true, while "1" or "yes" give
        // false.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }
}
