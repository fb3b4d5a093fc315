/*
 * Zooms and pans an image with one Matrix as its transform. fitImage resets the matrix to a
 * centred fit whenever the drawable or the view size changes, and stores that scale as minScale.
 * Touches go to the scale detector first, and to the gesture detector only when no pinch is in
 * progress. Every pinch, double tap and drag passes through applyMatrix, which clamps the
 * translation.
 */
package com.bralerex.view.sephiroth.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and zooms it by pinch or double tap (up to 4x); a zoomed image
 * is moved by dragging.
 */
public class ImageViewTouch extends ImageView {

    /**
     * A multiple of minScale rather than an absolute scale: a fit scale of 0.5 allows zooming up
     * to 2.0.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private float minScale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any scale above the fit counts as zoomed, so a double tap then returns to the
                // fit.
                if (getScale() > minScale) {
                    fitImage();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // Skips when there is no drawable, the view is not laid out yet, or the drawable has no
        // intrinsic size.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Example: a 2000 px wide image in a 1000 px wide view fits at 0.5, which becomes the
        // floor for zoom.
        minScale = getScale();
        setImageMatrix(matrix);
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the X scale is read, since every scaling here is uniform.
        return values[Matrix.MSCALE_X];
    }

    private void zoom(float factor, float x, float y) {
        // Example: minScale 0.5, current scale 1.8, factor 1.5 gives 2.7, which is clamped to 2.0;
        // factor then becomes 2.0 / 1.8, about 1.11.
        float scale = Math.max(minScale, Math.min(getScale() * factor, minScale * MAX_ZOOM));
        factor = scale / getScale();
        matrix.postScale(factor, factor, x, y);
        applyMatrix();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // Example in a 1000 px view: an image at 100..700 is 600 wide, so it shifts by (1000 - 700
        // - 100) / 2 = 100 to 200..800. A wider image starting at 50 shifts by -50, and one ending
        // at 900 shifts by 100.
        if (end - start <= size) return (size - end - start) / 2;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch runs, the gesture detector gets nothing, so the pinch is not also taken as
        // a drag.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
