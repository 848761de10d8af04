package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * The login screen.
 */
class LoginFragment : Fragment() {

    companion object {
        const val ACTION_EXECUTE_LOGIN_WORKFLOW =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_EXECUTE_LOGIN_WORKFLOW"
        const val EXTRA_LOGIN_WORKFLOW_DATA = "LoginFragment.LoginWorkflowData"

        /** The last login event, kept for a login screen that was not listening when it was sent. */
        @Volatile
        var pendingLoginEvent: Intent? = null
            private set

        /** Asks the login screen to run [loginWorkflowData]'s login for its organization. */
        @JvmStatic
        fun launchLoginWorkflow(context: Context, loginWorkflowData: LoginWorkflowData) {
            BroadcastManager.sendBroadcast(context, Intent(ACTION_EXECUTE_LOGIN_WORKFLOW).putExtra(EXTRA_LOGIN_WORKFLOW_DATA, loginWorkflowData))
        }

        @JvmStatic
        fun setPendingLoginEvent(loginEvent: Intent?) {
            pendingLoginEvent = loginEvent
        }
    }
}
