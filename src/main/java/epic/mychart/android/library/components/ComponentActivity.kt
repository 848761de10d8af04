/*
 * Hosts a single fragment passed in by class name and argument bundle, so any fragment can be
 * opened in its own screen through makeIntent. onCreate builds a frame with a fragment container
 * and a centered progress spinner that starts hidden. It creates the fragment only on first
 * creation; after recreation the fragment manager restores it. The host callbacks map onto the
 * action bar and the back stack: navigateTo pushes a replacement, and closeComponent pops it or
 * finishes when nothing is stacked.
 */
package epic.mychart.android.library.components

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import epic.mychart.android.library.customactivities.MyChartActivity
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType

/**
 * An activity that shows one component fragment and hosts it: title, status, progress, header
 * and closing; as a MyChartActivity it also asks for its fragments' permissions and shows their
 * alerts. The fragment is rebuilt here from its class and arguments.
 */
class ComponentActivity : MyChartActivity(), IComponentHost {

    companion object {
        /**
         * Keys of the two extras that makeIntent writes and onCreate reads back.
         */
        private const val EXTRA_FRAGMENT_CLASS = "ComponentActivity.fragmentClass"
        private const val EXTRA_FRAGMENT_ARGS = "ComponentActivity.fragmentArgs"

        /** An Intent that shows [fragment] (its class, with its arguments) in a ComponentActivity. */
        @JvmStatic
        fun makeIntent(context: Context, fragment: Fragment): Intent =
            Intent(context, ComponentActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragment.javaClass.name)
                .putExtra(EXTRA_FRAGMENT_ARGS, fragment.arguments)
    }

    private lateinit var progress: ProgressBar
    /**
     * The container's id; every transaction that places a fragment here uses it.
     */
    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = containerId })
        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
        // On recreation the fragment manager restores the shown fragment itself, so a new one is
        // made only on first creation.
        if (savedInstanceState == null) {
            // Without a class name there is nothing to show, so the activity finishes; return
            // finish() also leaves onCreate.
            val className = intent.getStringExtra(EXTRA_FRAGMENT_CLASS) ?: return finish()
            // The fragment factory builds the class through its no-argument constructor. The
            // arguments bundle from the intent, which may be null, is then set on the fragment.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
            fragment.arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
        }
    }

    override fun setHeaderExpanded(expanded: Boolean) {
        supportActionBar?.let { if (expanded) it.show() else it.hide() }
    }

    override fun navigateTo(fragment: Fragment, navigationType: NavigationType) {
        // addToBackStack lets closeComponent, or the back button, return to the fragment that was
        // replaced.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
    }

    /** Closes the screen: back to the previous one shown here, or the activity when it is the first. */
    override fun closeComponent(fragmentId: Int) {
        // For example, after one navigateTo the count is 1, so closing pops back to the first
        // fragment; at 0 the activity finishes.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    override fun setToolbarVisible(visible: Boolean) {
        supportActionBar?.apply { if (visible) show() else hide() }
    }

    override fun setProgressVisible(visible: Boolean) {
        // progress is assigned in onCreate, so this works only for calls made after that.
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setTitle(title: String?) {
        super.setTitle(title)
    }

    override fun updateStatus(status: String?) {
        supportActionBar?.subtitle = status
    }
}
