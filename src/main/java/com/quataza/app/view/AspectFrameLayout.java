package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a given aspect ratio (width / height). By default it shrinks one side
 * to fit the space it is given; with aspect fill it grows one side instead, so it covers the whole
 * space and the overflow is cropped by the parent.
 */
public class AspectFrameLayout extends FrameLayout {

    private double mTargetAspect = -1.0;        // initially use default window size
    private boolean mAspectFill;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the desired aspect ratio. The value is <code>width / height</code>.
     */
    public void setAspectRatio(double aspectRatio) {
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    /**
     * True: cover the available space (one side may overflow). False: fit inside it.
     */
    public void setAspectFill(boolean aspectFill) {
        if (mAspectFill != aspectFill) {
            mAspectFill = aspectFill;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

            // factor the padding out
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;

            if (initialWidth > 0 && initialHeight > 0) {
                double viewAspectRatio = (double) initialWidth / initialHeight;
                double aspectDiff = mTargetAspect / viewAspectRatio - 1;

                if (Math.abs(aspectDiff) >= 0.01) {
                    // aspectDiff > 0: the target is wider than the space.
                    if ((aspectDiff > 0) != mAspectFill) {
                        initialHeight = (int) (initialWidth / mTargetAspect);
                    } else {
                        initialWidth = (int) (initialHeight * mTargetAspect);
                    }
                    initialWidth += horizPadding;
                    initialHeight += vertPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
