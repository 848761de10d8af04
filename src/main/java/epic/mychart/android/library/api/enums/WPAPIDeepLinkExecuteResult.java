package epic.mychart.android.library.api.enums;

/**
 * How running a deep link ended.
 */
public enum WPAPIDeepLinkExecuteResult {
    /** The linked feature was opened. */
    ExecuteSuccess,
    /** The link names no feature the app can open. */
    UnknownFeature,
    /** No deep-link handler is registered in the app. */
    ExecuteFailed
}
