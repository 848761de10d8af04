package com.brivitra.patientengagement.core.images;

/**
 * An image source identified by a URL. {@link ImageLoader} downloads it and keeps it in its memory
 * and disk caches under that URL.
 */
public interface ICacheableImageDataSource extends IImageDataSource {

    /**
     * @return The absolute http(s) URL of the image.
     */
    String getImageUrl();
}
