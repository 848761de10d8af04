package com.brivitra.patientengagement.core.images;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Receives the result of downloading an image from a web service, such as a person's photo.
 */
public interface ImageDownloadListener {

    /**
     * @param bitmap      The downloaded image.
     * @param contentType The kind of image the server sent, when known.
     */
    void onSuccess(@Nullable Bitmap bitmap, @Nullable ImageContentType contentType);

    /**
     * @param exceptionType Why the download failed, when known.
     */
    void onFailure(@Nullable ImageWebServiceExceptionType exceptionType);
}
