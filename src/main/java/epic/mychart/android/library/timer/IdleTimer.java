/*
 * Signs the user out through one delayed task on the main thread. start posts the task, restart
 * removes and reposts it to begin the full timeout again, and cancel removes it. A static running
 * flag, guarded by the class lock, stops start from posting twice. The timeout of 15 * 60 * 1000
 * is 900,000 ms, fifteen minutes.
 */
package epic.mychart.android.library.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.FeatureFlags;

/**
 * Signs the user out after a time without activity: started or restarted on activity, cancelled
 * when the session is cleared.
 */
public final class IdleTimer {

    /** How long the app may stay idle before the user is signed out. */
    public static final long TIMEOUT_MILLIS = 15 * 60 * 1000L;

    /**
     * The Handler is bound to the main looper, so onExpired always runs on the main thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One stored Runnable is kept because removeCallbacks removes only the exact instance that was
     * posted.
     */
    private static final Runnable EXPIRE = IdleTimer::onExpired;
    private static boolean running;

    private IdleTimer() {
    }

    /** Starts the timer, unless it is running already. */
    public static synchronized void start() {
        if (!running) {
            // postDelayed returns false when the looper is quitting, which leaves running false.
            running = HANDLER.postDelayed(EXPIRE, TIMEOUT_MILLIS);
        }
    }

    /** Starts the full time again. */
    public static synchronized void restart() {
        cancel();
        start();
    }

    public static synchronized void cancel() {
        HANDLER.removeCallbacks(EXPIRE);
        running = false;
    }

    private static void onExpired() {
        synchronized (IdleTimer.class) {
            // running is cleared first, so a later start posts anew even when the sign-out below
            // is skipped.
            running = false;
        }
        Context context = MyChartManager.applicationContext;
        IApplicationComponentAPI api = ComponentAPIGlobalsKt.getApplicationComponentAPI();
        // Without an application context, a component API or a signed-in user, expiry does
        // nothing.
        if (context == null || api == null || FeatureFlags.getCurrentUser() == null) {
            return;
        }
        api.logout(context, () -> Log.i("IdleTimer", "Signed out after inactivity"));
    }
}
