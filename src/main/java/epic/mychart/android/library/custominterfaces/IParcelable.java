package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A model object that is filled from service XML and passed between components as a Parcelable.
 */
public interface IParcelable extends Parcelable {

    /**
     * Fills this object from the element the parser is on. The parser must be positioned on the
     * element's start tag; on return it is on the matching end tag named endTag.
     */
    void parseFromXml(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException;
}
