/*
 * Static helpers for hand-written XmlPullParser loops over service responses. isInElement is the
 * loop test all the readers share: it stops at the end tag of a named element or at the end of the
 * document. The readers start on a list element's start tag, walk its children with next(), and
 * leave the parser on that element's end tag, where the caller continues. getTagName strips
 * namespace prefixes so that prefixed and unprefixed documents read the same.
 */
package epic.mychart.android.library.utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import epic.mychart.android.library.custominterfaces.IParcelable;

/**
 * Helpers for reading service XML with an XmlPullParser. Element names are compared without their
 * namespace prefix and ignoring case.
 */
public final class ServiceResponseParser {

    private ServiceResponseParser() {
    }

    /**
     * Loop condition for reading the children of an element: true until the parser reaches the
     * end tag named tag, or the end of the document.
     *
     * @param eventType The parser's current event, as returned by its last next().
     */
    public static boolean isInElement(XmlPullParser parser, int eventType, String tag) {
        if (eventType == XmlPullParser.END_DOCUMENT) {
            // This stops loops on truncated XML, where the named end tag never comes and next()
            // would keep returning END_DOCUMENT.
            return false;
        }
        // Any end tag with the same name ends the loop, including one on a nested element of that
        // name.
        return !(eventType == XmlPullParser.END_TAG && getTagName(parser).equalsIgnoreCase(tag));
    }

    /**
     * @return The current element's name without any namespace prefix ("a:Key" gives "Key"), or
     * "" when the parser is not on a tag.
     */
    public static String getTagName(XmlPullParser parser) {
        String name = parser.getName();
        if (name == null) {
            return "";
        }
        int colon = name.indexOf(':');
        // Only the part after the first colon is kept.
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Reads the key/value pairs inside the element arrayTag, on whose start tag the parser stands,
     * and puts them into the map, replacing values of keys already there. Each pair is a keyTag
     * element and a valueTag element in either order, for example
     * {@code <ArrayOfOptions><Option><key>A</key><value>1</value></Option></ArrayOfOptions>}.
     * The pairs may also stand directly in arrayTag without a wrapping element. A pair missing its
     * key or its value is skipped. On return the parser is on the end tag of arrayTag.
     */
    @SuppressWarnings("unchecked")
    public static void parseKeyValueArray(String arrayTag, String keyTag, String valueTag, XmlPullParser parser, HashMap into)
            throws IOException, XmlPullParserException {
        // State of the pair being read. It lasts across events until both halves have been seen.
        String key = null;
        String value = null;
        boolean hasValue = false;
        // Children of arrayTag (the pair elements) end at this depth.
        int pairDepth = parser.getDepth() + 1;
        int eventType = parser.next();
        while (isInElement(parser, eventType, arrayTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = getTagName(parser);
                if (name.equalsIgnoreCase(keyTag)) {
                    // nextText leaves the parser on the child's end tag, and the next() at the
                    // bottom of the loop steps past it, so that end tag never reaches the reset
                    // branch.
                    key = parser.nextText();
                } else if (name.equalsIgnoreCase(valueTag)) {
                    value = parser.nextText();
                    hasValue = true;
                }
                // A pair is stored as soon as both halves are known, whichever came first; value
                // "1" followed by key "A" stores A → 1.
                if (key != null && hasValue) {
                    into.put(key, value);
                    key = null;
                    value = null;
                    hasValue = false;
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == pairDepth) {
                // The wrapping pair element closed before the pair was complete, so its half pair
                // is dropped instead of being joined with half of the next pair.
                key = null;
                value = null;
                hasValue = false;
            }
            eventType = parser.next();
        }
    }

    /**
     * @return True if the element the parser is on carries nil="true" (the XML Schema instance
     * attribute, whatever its prefix): the server sent no value for it.
     */
    public static boolean isNil(XmlPullParser parser) {
        // Only the first attribute whose local name is nil decides the result.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            // Without a colon, indexOf gives -1, so substring(0) keeps the whole name.
            if (name.substring(name.indexOf(':') + 1).equalsIgnoreCase("nil")) {
                return "true".equalsIgnoreCase(parser.getAttributeValue(i));
            }
        }
        return false;
    }

    /**
     * The items read by {@link #parseList}.
     */
    public static final class ParsedList<T> {
        /**
         * parseList fills this list directly, and getItems returns this same list, so callers can
         * change it.
         */
        private final List<T> items = new ArrayList<>();

        public List<T> getItems() {
            return items;
        }
    }

    /**
     * Reads the list element listEndTag, on whose start tag the parser stands: each child named
     * itemTag becomes a new itemClass object (made with its no-argument constructor) that parses
     * that child. Other children are skipped. On return the parser is on the end tag of listEndTag.
     */
    public static <T extends IParcelable> ParsedList<T> parseList(XmlPullParser parser, String itemTag, String listEndTag, Class<T> itemClass)
            throws IOException, XmlPullParserException {
        ParsedList<T> list = new ParsedList<>();
        for (int type = parser.next(); isInElement(parser, type, listEndTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG && getTagName(parser).equalsIgnoreCase(itemTag)) {
                T item;
                try {
                    // Reflection needs a no-argument constructor. getDeclaredConstructor also
                    // finds a non-public one, but newInstance then fails unless that constructor
                    // is accessible.
                    item = itemClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become an unchecked exception, so the method declares
                    // only the XML exceptions.
                    throw new IllegalArgumentException(itemClass.getName() + " has no public no-argument constructor", e);
                }
                // The loop resumes with next() from wherever parseFromXml leaves the parser.
                item.parseFromXml(parser, itemTag);
                list.items.add(item);
            }
        }
        return list;
    }

    /**
     * Adds the text of each child element of the list element endTag to into, in order.
     *
     * @param eventType The parser's current event: the list's start tag, or its end tag for an
     *                  element that is already closed.
     */
    @SuppressWarnings("unchecked")
    public static void parseStringList(XmlPullParser parser, int eventType, List into, String endTag)
            throws IOException, XmlPullParserException {
        // From the start tag, the loop begins at the first child. Given the end tag of endTag, the
        // loop ends at once and nothing is added.
        int type = eventType == XmlPullParser.START_TAG ? parser.next() : eventType;
        for (; isInElement(parser, type, endTag); type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Each child must hold only text; by the XmlPullParser contract, nextText throws
                // XmlPullParserException on a child that contains elements.
                into.add(parser.nextText());
            }
        }
    }

    /**
     * @return The XML namespace URI of the service's responses.
     */
    public static String getNamespace(CustomAsyncTask.Namespace namespace) {
        return namespace.getUri();
    }
}
