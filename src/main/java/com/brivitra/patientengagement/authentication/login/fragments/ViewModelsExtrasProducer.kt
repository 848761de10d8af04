/*
 * Produces CreationExtras for a ViewModel: a non-null result from the explicit producer wins,
 * otherwise the owner's default extras, otherwise empty extras.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * The backing producer for an [CreationExtras] for a ViewModel.
 *
 */
class ViewModelsExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * The [CreationExtras] backed by [ownerDelegate].
     *
     */
    override operator fun invoke(): CreationExtras {
        // A missing producer and a producer that returns null both fall through to the owner.
        val extrasProducerResult = extrasProducer?.invoke()
        if (extrasProducerResult != null) return extrasProducerResult

        // The owner is resolved here only when no explicit extras were given.
        val owner = ownerDelegate.value
        return if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    }
}
