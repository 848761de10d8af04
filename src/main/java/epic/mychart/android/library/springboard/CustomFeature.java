/*
 * Wraps the server's FeatureDetails and an enabled flag for a springboard tile. It also holds
 * display state that is set afterwards: the feature type and the tile image's name, bitmap and
 * spoken label. fromDetails is the only way to create one.
 */
package epic.mychart.android.library.springboard;

import android.graphics.Bitmap;
import epic.mychart.android.library.appointments.Models.FeatureDetails;

/**
 * A feature shown as a springboard tile, made from the feature details the server sent.
 */
public class CustomFeature {

    public enum WPFeatureType {
        UNKNOWN,
        /** A feature offered in the context of a record, such as an appointment's arrival actions. */
        CONTEXTUAL_FDI
    }

    private final FeatureDetails details;
    private final boolean enabled;
    /**
     * Stays UNKNOWN until setFeatureType is called.
     */
    private WPFeatureType featureType = WPFeatureType.UNKNOWN;

    private CustomFeature(FeatureDetails details, boolean enabled) {
        this.details = details;
        this.enabled = enabled;
    }

    /**
     * @param enabled Whether the tile can be tapped.
     */
    public static CustomFeature fromDetails(FeatureDetails details, boolean enabled) {
        // Keeps the given details object itself, not a copy.
        return new CustomFeature(details, enabled);
    }

    public void setFeatureType(WPFeatureType featureType) {
        this.featureType = featureType;
    }

    private String imageName;
    /**
     * The image name, bitmap and label are each null until their own setter runs; setting one does
     * not fill the others.
     */
    private Bitmap imageBitmap;
    private String imageLabel;

    /** The name of the tile's image (a local or branded image asset), or null before one is set. */
    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /** The tile's image as loaded for display. */
    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    /** The spoken description of the tile's image. */
    public void setImageLabel(String imageLabel) {
        this.imageLabel = imageLabel;
    }
}
