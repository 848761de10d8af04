package com.brivitra.patientengagement.core.images;

/**
 * The kind of image a web service sent, as passed to {@link ImageDownloadListener#onSuccess}.
 * It has no constants: nothing in the app tells kinds of image apart, so the value is null.
 */
public enum ImageContentType {
}
