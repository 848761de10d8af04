package com.brivitra.patientengagement.authentication.login.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * The backing producer for a [ViewModelProvider.Factory] for a ViewModel.
 *
 */
class ViewModelsFactoryProducer(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    /**
     * The [ViewModelProvider.Factory] backed by [ownerDelegate].
     *
     */
    override operator fun invoke(): ViewModelProvider.Factory {
        // Take the ViewModel factory from the owner if it is an HasDefaultViewModelProviderFactory
        val owner = ownerDelegate.value
        // The cast is the only source of null, since defaultViewModelProviderFactory is non-null.
        // The fragment fallback therefore applies only to owners lacking that interface.
        return ((owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory) ?:
            // Otherwise, use the fragment's default factory
            fragment.defaultViewModelProviderFactory
    }
}
