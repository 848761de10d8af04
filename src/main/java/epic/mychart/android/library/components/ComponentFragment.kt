package epic.mychart.android.library.components

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IComponentFragment

/**
 * Base of the MyChart screens shown as components. Back presses are left to the host unless a
 * screen overrides these.
 */
open class ComponentFragment : Fragment(), IComponentFragment {
    override fun handleBackPressed(): Boolean = false

    override fun consumesBackPress(): Boolean = false
}
