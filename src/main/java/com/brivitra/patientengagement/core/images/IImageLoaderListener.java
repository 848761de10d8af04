package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives the result of {@link ImageLoader#loadImage}, always on the main thread.
 */
public interface IImageLoaderListener {

    /**
     * @param drawable The loaded image.
     * @param source   The source it was loaded from; null when the image did not come from a source.
     */
    void onImageLoaded(BitmapDrawable drawable, IImageDataSource source);

    /**
     * @param source The source that could not be loaded.
     */
    void onImageLoadFailed(IImageDataSource source);
}
