/*
 * Implementations receive the save result through three separate no-argument methods, with no
 * error detail.
 */
package com.brivitra.patientengagement.core.utilities.file;

/**
 * Told how saving a downloaded file to the device ended.
 */
public interface IOnDownloadFileListener {
    void onSuccess();

    void onFailure();

    void onCancelled();
}
