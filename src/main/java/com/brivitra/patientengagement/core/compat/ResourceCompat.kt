package com.brivitra.patientengagement.core.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/** The drawable [id] if it is a [type], else null. */
fun <T : Drawable> getDrawableOfType(context: Context, @DrawableRes id: Int, type: Class<T>): T? =
    ContextCompat.getDrawable(context, id)?.takeIf { type.isInstance(it) }?.let { type.cast(it) }

/** The colour [id] as ARGB, read without a theme. */
@ColorInt
fun Resources.getColorCompat(@ColorRes id: Int): Int = ResourcesCompat.getColor(this, id, null)
