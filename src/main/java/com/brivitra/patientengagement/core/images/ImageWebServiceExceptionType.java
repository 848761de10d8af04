package com.brivitra.patientengagement.core.images;

/**
 * Why an image download from a web service failed, as passed to
 * {@link ImageDownloadListener#onFailure}. It has no constants: nothing in the app tells the
 * reasons apart, so the value is null.
 */
public enum ImageWebServiceExceptionType {
}
