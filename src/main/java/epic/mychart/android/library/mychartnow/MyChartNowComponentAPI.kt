/*
 * Holds a visibility flag that is written through the interface and read through isVisible.
 * @Volatile makes a write on one thread visible to reads on any other.
 */
package epic.mychart.android.library.mychartnow

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI

/** Whether MyChart Now is shown; switching to another patient hides it. */
class MyChartNowComponentAPI : IMyChartNowComponentAPI {

    @Volatile
    var isVisible = false
        private set

    override fun setMyChartNowVisible(visible: Boolean) {
        isVisible = visible
    }
}
