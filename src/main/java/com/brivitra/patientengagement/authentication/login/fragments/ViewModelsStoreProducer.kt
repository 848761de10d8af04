package com.brivitra.patientengagement.authentication.login.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * The backing producer for an [androidx.lifecycle.ViewModelStore].
 *
 */
class ViewModelsStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    /**
     * [androidx.lifecycle.ViewModelStore] backed by [ownerDelegate].
     *
     */
    override operator fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
