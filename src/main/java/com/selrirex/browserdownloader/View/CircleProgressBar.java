/*
 * Draws a download's progress as a ring: onDraw paints the whole track oval, then a rounded arc
 * from the top whose sweep follows the percent in progress. setProgress clamps the value and
 * redraws, and setProgressWithAnimation animates through that same setter.
 */
package com.selrirex.browserdownloader.View;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selrirex.browserdownloader.R;

/**
 * Download progress as a ring: a grey track, and an arc from the top, clockwise, for the percent.
 */
public class CircleProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels turned into real pixels, so at density 2 the stroke is 8
        // px.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(context.getColor(R.color.grey_300));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(context.getColor(R.color.green_500));
    }

    /**
     * colorResId is a colour resource, such as R.color.blue_700.
     */
    public void setColor(int colorResId) {
        progressPaint.setColor(getContext().getColor(colorResId));
        invalidate();
    }

    /** Used by the animation. */
    public void setProgress(float progress) {
        // Clamps to 0..100, so 130 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressWithAnimation(int progress) {
        // ObjectAnimator finds setProgress(float) from the name "progress" and calls it on each
        // frame for 300 ms, from the current value to the new one.
        ObjectAnimator.ofFloat(this, "progress", this.progress, progress).setDuration(300).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = progressPaint.getStrokeWidth() / 2;
        // Insets by half a stroke on each side so the outer half of the stroke is not cut off at
        // the view's edges.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        // -90 degrees starts the arc at the top; 25 percent sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, progressPaint);
    }
}
