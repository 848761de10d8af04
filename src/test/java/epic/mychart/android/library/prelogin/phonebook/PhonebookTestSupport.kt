package epic.mychart.android.library.prelogin.phonebook

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.customobjects.ErrorResponse
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.PhonebookEntryList
import epic.mychart.android.library.prelogin.WebServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Points the app's custom server setting at the stand-in server and loads its phonebook. */
object PhonebookTestSupport {
    /**
     * A successful load together with the callback's two cache flags.
     */
    class Loaded(val list: PhonebookEntryList, val fromCache: Boolean, val sourceChanged: Boolean)

    fun useCustomServer(server: StandInServer): Context {
        val context = ApplicationProvider.getApplicationContext<Context>()
        MyChartManager.applicationContext = context
        /**
         * Clears the phonebook cache before the server changes, so that a load cannot be answered
         * from entries an earlier test cached.
         */
        PhonebookManager.clearCache()
        MyChartManager.getMyChartManager().setCustomServerEnabled(context, true)
        MyChartManager.getMyChartManager().customServerUrlValue = server.url("/phonebook.xml")
        return context
    }

    /**
     * Either callback stores its result and the looper is polled until one arrives. An error fails
     * the test with its message; a timeout fails it too, with a null message.
     */
    fun load(context: Context): Loaded {
        var result: Any? = null
        PhonebookManager.loadPhonebook(context, object : PhonebookManager.PhonebookLoadCallback {
            override fun onPhonebookLoadFailed(errorResponse: ErrorResponse) {
                result = errorResponse
            }

            override fun onPhonebookLoaded(entryList: PhonebookEntryList, retrievedFromCache: Boolean, cacheSourceChanged: Boolean) {
                result = Loaded(entryList, retrievedFromCache, cacheSourceChanged)
            }
        })
        idleUntil { result != null }
        // fail() always throws, so the cast to Nothing only lets the call stand on the right of
        // the elvis.
        return result as? Loaded ?: fail("phonebook not loaded: ${(result as? ErrorResponse)?.message}") as Nothing
    }

    /** Runs the main looper until done, for at most fifteen seconds; whether it is done. */
    fun idleUntil(done: () -> Boolean): Boolean {
        // The deadline is measured in wall-clock time. The 10 ms sleep gives other threads time to
        // post work between idles, so a condition that never holds returns false after about
        // fifteen seconds, roughly 1500 passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    /** Runs [block] in a coroutine while the main looper delivers its callbacks. */
    fun <T> runWithLooper(block: suspend () -> T): T {
        // Unconfined with UNDISPATCHED starts [block] right here on the calling thread, up to its
        // first suspension; it later resumes on whichever thread resumes it, such as the main
        // looper during the polling below.
        val job = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }
        idleUntil { job.isCompleted }
        // getCompleted() rethrows the block's exception, and it throws IllegalStateException if
        // the job is still running after the fifteen-second wait.
        @Suppress("OPT_IN_USAGE") return job.getCompleted()
    }

    /**
     * first() throws NoSuchElementException if no entry has [orgId].
     */
    fun organization(list: PhonebookEntryList, orgId: String): WebServer = list.entries.first { it.orgId == orgId }
}
