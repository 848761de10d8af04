/*
 * Holds the Application a view model was built with and the status of its last load. The status
 * starts as not loaded and changes only when a caller sets it; subclasses reach the Application
 * through the getter.
 */
package com.brivitra.patientengagement.core.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;

/**
 * A view model of the application whose data is loaded from the server, with the status of its
 * last load.
 */
public abstract class LiveModel extends ViewModel {

    private final Application application;

    public enum LoadingStatus {
        NOT_LOADED,
        LOADING,
        SUCCESS,
        FAILURE,
        CANCELED
    }

    /**
     * A plain field: setting it notifies nobody, so callers read it when they need it.
     */
    private LoadingStatus loadingStatus = LoadingStatus.NOT_LOADED;

    protected LiveModel(@NonNull Application application) {
        this.application = application;
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    public LoadingStatus getLoadingStatus() {
        return loadingStatus;
    }

    public void setLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
    }
}
