/*
 * Holds the phonebook's organizations in a list that callers fill and read through getEntries.
 */
package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.prelogin.WebServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The organizations of a phonebook, in the order the phonebook lists them.
 */
public class PhonebookEntryList {
    private final List<WebServer> entries = new ArrayList<>();

    public List<WebServer> getEntries() {
        // Returns the live list, so additions by callers change this object.
        return entries;
    }
}
