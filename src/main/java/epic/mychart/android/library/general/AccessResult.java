/*
 * Lists the outcomes of checking whether a deep link may be opened now.
 */
package epic.mychart.android.library.general;

/**
 * Whether the signed-in session may open a deep link.
 */
public enum AccessResult {
    ACCESS_ALLOWED,
    /** Nobody is signed in. */
    NOT_AUTHENTICATED,
    /** The link is no deep link the app can open. */
    UNKNOWN_FEATURE
}
