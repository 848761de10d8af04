package com.brivitra.patientengagement.core.images;

/**
 * Something an image can be loaded from, such as an organization logo or a person's photo. It is
 * handed back to the {@link IImageLoaderListener} so a listener can tell its requests apart.
 * {@link ImageLoader} downloads the sources that are {@link ICacheableImageDataSource}s.
 */
public interface IImageDataSource {
}
