/*
 * Wraps an owner-producing lambda as a function object; each call runs the lambda again, with no
 * caching.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the [ViewModelStoreOwner] given by [ownerProducer].
 *
 */
class ViewModelsOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override operator fun invoke(): ViewModelStoreOwner = ownerProducer()
}
