/*
 * Centres a bitmap, supplied later through setBitmap, at a fixed width and height inside whatever
 * bounds the drawable is given. On each call, draw computes the destination rectangle from the
 * current bounds and draws the whole bitmap scaled into it. Alpha and colour filter are set on the
 * shared paint.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to a fixed size (in pixels), centred in its bounds: bounds smaller than
 * that size crop the scaled bitmap around its centre.
 */
public class ResizedBitmapDrawable extends Drawable {

    private final int height;
    private final int width;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Bitmap bitmap;

    public ResizedBitmapDrawable(Context context, int height, int width) {
        this.height = height;
        this.width = width;
    }

    /**
     * A null bitmap makes draw do nothing; invalidateSelf asks the holder of the drawable to
     * redraw it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        // Each offset is the integer half of the spare room. Bounds 100 wide with a width of 60
        // give left = bounds.left + 20; bounds 40 wide give -10, so the bitmap reaches 10 pixels
        // past each side. The whole bitmap is scaled into width by height, whatever its own
        // proportions.
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        destination.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, destination, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
