package com.brivitra.patientengagement.core.compat

import android.content.Intent
import androidx.core.content.IntentCompat
import java.io.Serializable

/**
 * The Serializable extra [name] if it is a [type], else null. Goes through [IntentCompat], which
 * avoids the type-checked getSerializableExtra of API 33 that fails for some types.
 */
fun <T : Serializable> Intent.getTypedExtra(name: String, type: Class<T>): T? =
    IntentCompat.getSerializableExtra(this, name, type)
