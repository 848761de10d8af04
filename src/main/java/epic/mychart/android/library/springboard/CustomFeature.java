package epic.mychart.android.library.springboard;

/**
 * A feature shown on the springboard.
 */
public class CustomFeature {

    /** How a feature is opened. */
    public enum WPFeatureType {
        /** Not a known feature: the link itself is opened by whichever app handles it. */
        UNKNOWN
    }
}
