/*
 * Turns a drawable resource into a BitmapDrawable at construction. It uses the resource's own
 * bitmap when it has one and draws anything else into a new ARGB bitmap.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * An image from the app's own drawable resources. The drawable is loaded once, as a bitmap, and
 * is this source's own copy: a tint set on it stays with this source and does not change other
 * uses of the same resource.
 */
public class LocalImageDataSource implements IImageDataSource {

    private final BitmapDrawable drawable;

    public LocalImageDataSource(@NonNull Context context, @DrawableRes int drawableRes) {
        Drawable resource = ContextCompat.getDrawable(context, drawableRes);
        if (resource instanceof BitmapDrawable) {
            drawable = (BitmapDrawable) resource.mutate();
        } else {
            // A rendered bitmap already gets a new drawable, so it needs no mutate.
            drawable = new BitmapDrawable(context.getResources(), render(resource));
        }
    }

    @NonNull
    public BitmapDrawable getDrawable() {
        return drawable;
    }

    /** Draws a non-bitmap drawable (vector, shape) at its intrinsic size, at least 1×1 pixel. */
    private static Bitmap render(Drawable resource) {
        // Drawables with no intrinsic size, such as a plain colour, report -1, so the bitmap falls
        // back to 1 pixel in that direction.
        int width = Math.max(1, resource.getIntrinsicWidth());
        int height = Math.max(1, resource.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw; the drawable paints only inside them.
        resource.setBounds(0, 0, width, height);
        resource.draw(new Canvas(bitmap));
        return bitmap;
    }
}
