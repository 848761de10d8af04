package com.brivitra.patientengagement.core.compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The drawable [id] if it is a [type], else null. */
fun <T : Drawable> getDrawableOfType(context: Context, @DrawableRes id: Int, type: Class<T>): T? =
    ContextCompat.getDrawable(context, id)?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
