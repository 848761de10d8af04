package com.brivitra.patientengagement.core.compose

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getDrawableOfType

// Placeholder image, only provided while in inspection mode
val placeholderBitmap: Bitmap?
    @Composable
    get() = getDrawableOfType(
        LocalContext.current,
        R.drawable.beaker,
        BitmapDrawable::class.java,
    )?.bitmap?.takeIf { LocalInspectionMode.current }
