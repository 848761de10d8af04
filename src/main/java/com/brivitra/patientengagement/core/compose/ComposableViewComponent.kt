/*
 * Hosts a Compose screen inside a fragment: onCreateView builds a ComposeView whose content is
 * FragmentContent, a Scaffold with an optional collapsing top bar over a branded-background column
 * that calls the subclass's renderBody. Insets from onApplyInsets are kept in insetsState, and
 * both the Scaffold and the column read them on each recomposition. A subclass calls
 * expandBasedOnColumn or expandBasedOnLazyList from its body to get a scroll state; these write
 * fractionState, which the top bar reads as its expanded fraction. onResume hides the host toolbar
 * and the activity's action bar, leaving the Compose top bar as the only bar shown.
 */
package com.brivitra.patientengagement.core.compose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentFragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.util.getComponentHostAPI
import com.brivitra.patientengagement.core.compose.bar.CoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Subclasses supply the title and body, and can override the open flags to drop the top bar, the
 * close button or the user shown in the bar.
 */
abstract class ComposableViewComponent() : Fragment(), IComponentFragment {
    // Window insets last delivered through onApplyInsets
    val insetsState by lazy { mutableStateOf(WindowInsetsCompat.Builder().build()) }

    // Top bar fraction driven by scrolling, from 0 to 1
    private val fractionState by lazy { mutableFloatStateOf(1f) }

    /**
     * Drawn inside a column that already has the Scaffold padding applied; topOffset is 0 when the
     * host reports its toolbar hidden and 56 otherwise.
     */
    @Composable
    abstract fun renderBody(
        topOffset: Float,
    )

    override fun onApplyInsets(
        insets: WindowInsetsCompat,
        view: View,
    ) {
        // Writing to the mutable state makes FragmentContent recompose, so new insets reach both
        // padding calls without rebuilding the view.
        insetsState.value = insets
    }

    @Composable
    abstract fun getTitle(): String

    open fun showTopBar() = true

    open fun showCloseButton() = true

    open fun usesUserContext() = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View =
        ComposeView(requireContext()).apply {
            // Disposes the composition when the view is detached or released from a pool, so it
            // does not outlive the fragment's view.
            this.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            this.setContent {
                FragmentContent()
            }
        }

    /**
     * Default host callbacks: refreshing does nothing, back presses pass through and going back is
     * always allowed.
     */
    override fun refreshContent() {
    }

    override fun shouldInterceptBackPress(): Boolean = false

    override fun onResume() {
        super.onResume()
        // Runs on every resume; a null host is skipped, but the action bar is still hidden.
        findComponentHost()?.setToolbarVisible(false)
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
    }

    override fun canGoBack(): Boolean = true

    @Composable
    fun FragmentContent() {
        // The Scaffold and the inner column each call applyInsetsPadding with a different set of
        // flags, so each applies its own share of the insets.
        Scaffold(
            modifier = SystemBarsUtils.applyInsetsPadding(
                Modifier,
                insetsState.value,
                false,
                false,
                false,
                true,
            ),
            topBar = {
                if (showTopBar()) {
                    CoreTopBar(
                        title = getTitle(),
                        expandedFraction = fractionState.floatValue,
                        actions = {
                            if (showCloseButton()) {
                                CoreCloseIconButton(
                                    {
                                        // Finishes the whole activity, not just this fragment.
                                        activity?.finish()
                                    },
                                )
                            }
                            CoreBarMenu()
                        },
                        user =
                        if (usesUserContext()) {
                            // Looked up only when usesUserContext is true; it yields null if the
                            // application API or its user context is absent.
                            ComponentAPIProvider
                                .getInstance().getComponentAPI(
                                    ComponentAPIKey.Application,
                                    IApplicationComponentAPI::class.java,
                                )?.getUserContext()?.getUser()
                        } else {
                            null
                        },
                        insets = insetsState.value,
                    )
                }
            },
            content = { paddingValues ->
                Column(
                    modifier = SystemBarsUtils.applyInsetsPadding(
                        Modifier.background(
                            Color(
                                PEThemeProvider
                                    .get()
                                    .getBrandedColor(
                                        LocalContext.current,
                                        IPETheme.BrandedColor.BACKGROUND_COLOR,
                                    ),
                            ),
                        ),
                        insetsState.value,
                        true,
                        false,
                        true,
                        false,
                    ).padding(paddingValues),
                ) {
                    renderBody(
                        topOffset =
                        if ((getComponentHostAPI()?.isToolBarHidden() ?: false)) {
                            0f
                        } else {
                            56f
                        },
                    )
                }
            },
        )
    }

    /**
     * Turns column scroll into the bar fraction, with a threshold of 56dp in pixels: at density 2
     * the threshold is 112px, so a scroll of 56 gives 1 - 0.5 = 0.5, and a scroll of 200 goes
     * below 0 and is clamped to 0.
     */
    @Composable
    fun expandBasedOnColumn(): ScrollState {
        val scrollState = rememberScrollState()
        val threshold = with(LocalDensity.current) { 56.dp.toPx() }

        val currentScrollValue by remember {
            derivedStateOf {
                scrollState.value
            }
        }
        // The write happens during composition, and reading the derived value makes this
        // composable recompose as the scroll changes.
        fractionState.floatValue = (1f - (currentScrollValue / threshold)).coerceIn(0f, 1f)

        return scrollState
    }

    @Composable
    fun expandBasedOnLazyList(): LazyListState {
        val lazyListState = rememberLazyListState()
        val threshold = with(LocalDensity.current) { 56.dp.toPx() }

        val currentScrollOffset by remember {
            derivedStateOf {
                lazyListState.firstVisibleItemScrollOffset
            }
        }

        val currentFirstVisibleItemIndex by remember {
            derivedStateOf {
                lazyListState.firstVisibleItemIndex
            }
        }

        if (currentFirstVisibleItemIndex == 0) {
            fractionState.floatValue = (1f - (currentScrollOffset / threshold)).coerceIn(0f, 1f)
        } else {
            // Once scrolled past the first item the bar stays fully collapsed.
            fractionState.floatValue = 0f
        }

        return lazyListState
    }

    /**
     * Prefers a parent fragment that implements IComponentHost, then falls back to the context; it
     * returns null if neither implements it.
     */
    open fun findComponentHost(): IComponentHost? {
        return parentFragment as? IComponentHost
            ?: context as? IComponentHost
    }
}
