package com.brivitra.patientengagement.core.compose.date

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreDatePickerDialogTest {

    private val composeRule = createComposeRule()

    /** The compose rule's host activity is a library class that the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(composeRule)

    private val day = 1_700_006_400_000L // 2023-11-15 00:00 UTC

    @Test
    fun confirmPassesThePickedDateThenDismisses() {
        val events = mutableListOf<String>()
        composeRule.setContent {
            CoreDatePickerDialog(day, { events += "selected $it" }, { events += "dismissed" })
        }
        composeRule.onNodeWithText("OK").performClick()
        assertEquals(listOf("selected $day", "dismissed"), events)
    }

    @Test
    fun cancelDismissesWithoutADate() {
        val events = mutableListOf<String>()
        composeRule.setContent {
            CoreDatePickerDialog(day, { events += "selected $it" }, { events += "dismissed" })
        }
        composeRule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("dismissed"), events)
    }
}
