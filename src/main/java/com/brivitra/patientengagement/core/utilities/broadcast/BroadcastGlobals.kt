package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.IntentFilter

/** An intent filter that matches each of the actions. */
fun createIntentFilter(actions: List<String>): IntentFilter =
    IntentFilter().apply { actions.forEach { addAction(it) } }
