/*
 * Draws a progress ring in three passes over one shared Paint: a filled centre disc, then the full
 * ring circle in the outline colour, then the progress arc stroked over it in the ring colour.
 * Colours, ring width and disc scale are fixed when the Builder creates the drawable. Only the
 * progress changes after that, and setProgress, setAlpha and setColorFilter each ask for a redraw.
 */
package com.belnero.circularprogressdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring that fills clockwise from the top with the progress, a fraction from 0 to 1, around a
 * centre disc; the outline marks the ring's full track.
 */
public class CircularProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final int ringWidth;
    private final int outlineColor;
    private final int centerColor;
    private final int ringColor;
    private final float innerCircleScale;
    private float progress;

    private CircularProgressDrawable(Builder builder) {
        ringWidth = builder.ringWidth;
        outlineColor = builder.outlineColor;
        centerColor = builder.centerColor;
        ringColor = builder.ringColor;
        innerCircleScale = builder.innerCircleScale;
    }

    /**
     * Values outside 0..1 are held at the nearer end.
     */
    public void setProgress(float progress) {
        // Math.min and Math.max return NaN for a NaN argument, so NaN is mapped to 0 first. A
        // value of 1.4 becomes 1, and -0.2 becomes 0.
        this.progress = Float.isNaN(progress) ? 0 : Math.max(0, Math.min(1, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The ring fits the shorter side. Bounds of 200 by 120 give a radius of 60, centred in the
        // bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // A stroke is centred on its path, so the path sits half a ring width inside the edge.
        // With radius 60 and ringWidth 10 the path is at 55, and the stroke covers 50 to 60.
        float ringRadius = radius - ringWidth / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        // The disc fills out to the ring's inner edge, 50 in that example, times the scale.
        canvas.drawCircle(cx, cy, (radius - ringWidth) * innerCircleScale, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        // The full circle lies under the arc, so the part of the track not yet filled shows in
        // this colour.
        paint.setColor(outlineColor);
        canvas.drawCircle(cx, cy, ringRadius, paint);

        paint.setColor(ringColor);
        arcBounds.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        // -90 degrees is the top. A progress of 0.25 sweeps 90 degrees clockwise to the right-hand
        // side. useCenter false keeps it a stroked arc rather than a wedge.
        canvas.drawArc(arcBounds, -90, 360 * progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter sits on the one shared paint, so it applies to the disc, the outline and the
        // arc alike.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int ringWidth;
        private int outlineColor;
        private int centerColor;
        private int ringColor;
        /**
         * The scale defaults to 1, so the disc meets the ring unless it is changed. The int fields
         * left unset stay 0, which means a zero ring width and fully transparent colours.
         */
        private float innerCircleScale = 1f;

        public Builder setRingWidth(int ringWidth) {
            this.ringWidth = ringWidth;
            return this;
        }

        public Builder setOutlineColor(int outlineColor) {
            this.outlineColor = outlineColor;
            return this;
        }

        public Builder setCenterColor(int centerColor) {
            this.centerColor = centerColor;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            this.ringColor = ringColor;
            return this;
        }

        public Builder setInnerCircleScale(float innerCircleScale) {
            this.innerCircleScale = innerCircleScale;
            return this;
        }

        public CircularProgressDrawable create() {
            return new CircularProgressDrawable(this);
        }
    }
}
