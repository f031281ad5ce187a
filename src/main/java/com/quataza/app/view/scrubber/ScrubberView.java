package com.quataza.app.view.scrubber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

/**
 * Scrub wheel under the video. A horizontal drag turns the wheel and hands the distance to the
 * callback as scrub units, one unit per dp: dragging right steps forward, left steps backward, and
 * ten units make one frame. Lifting the finger reports the fling velocity and ends scrubbing.
 */
public class ScrubberView extends View {

    private static final float TICK_SPACING_DP = 12f;

    private ScrubberCallBack scrubberCallBack;
    private VelocityTracker velocityTracker;

    private float density;
    private float lastTouchX;
    // part of a unit dragged but not yet handed to the callback
    private float pendingUnits;
    // how far the wheel has turned, for drawing the ticks
    private float wheelOffset;

    private Paint tickPaint;
    private Paint markerPaint;

    public ScrubberView(Context context) {
        super(context);
        initialize(context);
    }

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ScrubberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.LTGRAY);
        tickPaint.setStrokeWidth(density);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setScrubberCallBack(ScrubberCallBack callBack) {
        this.scrubberCallBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                pendingUnits = 0;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                // keep scroll containers from taking the drag away from the wheel
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                float dx = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                turnWheel(dx);
                return true;

            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    if (scrubberCallBack != null) {
                        scrubberCallBack.scrubbedWithVelocity(velocityTracker.getXVelocity() / density);
                    }
                }
                finishScrub();
                return true;

            case MotionEvent.ACTION_CANCEL:
                finishScrub();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void turnWheel(float dx) {
        wheelOffset += dx;
        invalidate();

        float units = dx / density + pendingUnits;
        int scrub = (int) units;
        pendingUnits = units - scrub;

        if (scrub != 0 && scrubberCallBack != null) {
            scrubberCallBack.enqueueScrubValue(scrub, false);
        }
    }

    private void finishScrub() {
        pendingUnits = 0;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (scrubberCallBack != null) {
            scrubberCallBack.endScrubbing();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float spacing = TICK_SPACING_DP * density;

        // ticks move with the finger, like the ridges of a wheel
        float start = wheelOffset % spacing;
        if (start < 0) {
            start += spacing;
        }
        float tickTop = height * 0.25f;
        float tickBottom = height * 0.75f;
        for (float x = start; x < width; x += spacing) {
            canvas.drawLine(x, tickTop, x, tickBottom, tickPaint);
        }

        // fixed marker in the middle
        float center = width / 2f;
        canvas.drawLine(center, 0, center, height, markerPaint);
    }
}
