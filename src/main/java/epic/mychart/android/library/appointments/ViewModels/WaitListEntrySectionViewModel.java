/*
 * Holds only the callback through which the wait list entry view reports a tap, with the entry.
 * The private constructor keeps the class from being instantiated.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * An appointment's wait list entry; its taps go to the listener.
 */
public final class WaitListEntrySectionViewModel {

    private WaitListEntrySectionViewModel() {
    }

    public interface WaitListEntryListener {
        void onWaitListEntry(WaitListEntry entry);
    }
}
