package com.quataza.app.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This view is designed to be just a Zoom and Pan facility for the views it contains.
 */
@SuppressWarnings("JavadocReference")
public class ZoomAndPanView extends FrameLayout
{
    /**
     * Log Tag
     */
    protected static final String TAG = "ZoomAndPanView";
    protected static final String SIZE_TAG = TAG + ".size()";
    protected static final String TOUCH_TAG = TAG + ".touch";

    /**
     * Used to capture pinch and scaling gesture
     */
    private ScaleGestureDetector mScaleDetector;

    /**
     * The current scale factor of current scene
     */
    private float mScaleFactor = 1.f;

    /**
     * Orientation scaling value
     */
    private float orientationScale = 1.f;

    /**
     * Indicate if portrait video is shown in landscape mode
     */
    private Boolean isPortraitInLandscape = false;

    /**
     * Indicate if landscapse is shown in portrait mode
     */
    private Boolean isLandscapeInPortrait = false;

    /**
     * last touch position
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Translation variables
     */
    private float mPosX;
    private float mPosY;

    /**
     * Flags to indicate if we reached edges of the scene. Indicates that further translate is
     * restricted unless we are zooming out
     */
    private Boolean isXMax;
    private Boolean isXMin;
    private Boolean isYMax;
    private Boolean isYMin;

    /**
     * Indicate if view has been reset to initial state already
     */
    private Boolean isViewResetAlready = true;

    /**
     * Detect tap gesture (only for single tap as for now)
     */
    private GestureDetector mTapGestureDetector;

    /**
     * Points the active pointer if multiple exists
     */
    private int mActivePointerId = -1;

    /**
     * Original size of the view
     */
    private int origViewWidth;
    private int origViewHeight;

    /**
     * Aspect ratio of target scene
     */
    private double aspectRatio;

    /**
     * Translation offset parameters for pinch zooming
     */
    private int lastXOffset = 0;
    private int lastYOffset = 0;

    /**
     * An interface for listening events from size change event
     */
    public interface OnViewSizeChangeListener
    {
        /**
         * Being called when view size is changed
         *
         * @param scaleFactor incremental scale factor inside the view
         * @param newWidth the new value of the width of the view
         * @param newHeight the new value of the height of the view
         * @param xOffset offset in X-axis
         * @param yOffset offset in Y-axis
         */
        void viewSizeChanged(float scaleFactor, int newWidth, int newHeight, float xOffset, float yOffset);

        /**
         * Being called when view has been re-oriented
         *
         * @param scaleFactor scaling factor upon re-orientation
         * @param newWidth the new value of the width of the view
         * @param newHeight the new value of the height of the view
         */
        void viewReOriented(float scaleFactor, int newWidth, int newHeight);
    }

    /**
     * May be null; every call site checks before notifying.
     */
    private OnViewSizeChangeListener sizeChangeListener;

    public void setSizeChangeListener(OnViewSizeChangeListener listener)
    {
        sizeChangeListener = listener;
    }

    /**
     * Constructor
     *
     * @param context Android context
     */
    public ZoomAndPanView(Context context)
    {
        super(context);
        initialize(context);
    }

    /**
     * Constructor
     *
     * @param context context
     * @param attrs attributes
     */
    public ZoomAndPanView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public ZoomAndPanView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Perform initialization tasks
     *
     * @param context android context
     */
    private void initialize(Context context)
    {
        // init original size initially
        origViewWidth = 0;
        origViewHeight = 0;

        // Init scale detector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mTapGestureDetector = new GestureDetector(context, new TapGestureListener());

        // init all edge flags to true
        setBoundFlags(true);
    }

    /**
     * Set target aspect ratio and the original size of view
     *
     * @param ratio aspect ratio
     * @param width original width of view
     * @param height original height of view
     */
    public void setTargetAspectRatioWithDimension(double ratio, int width, int height)
    {
        aspectRatio = ratio;
        origViewWidth = width;
        origViewHeight = height;
    }

    /**
     * Reset all panning params
     */
    protected void resetPanningParams()
    {
        mLastTouchX = 0.f;
        mLastTouchY = 0.f;
        mPosY = 0.f;
        mPosX = 0.f;
    }


    /**
     * Set the edge boundary flags with a given boolean value
     *
     * @param flag flag to set
     */
    protected void setBoundFlags(boolean flag)
    {
        isXMax = flag;
        isYMax = flag;
        isXMin = flag;
        isYMin = flag;
    }

    /**
     * Start capturing multi pinching gesture
     *
     * @param event Motion event delivered by the system
     * @return always return true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Always returns true, so this view keeps receiving the rest of the gesture after DOWN.
        return onExpandingTouchEvent(event);
    }

    protected boolean onExpandingTouchEvent(MotionEvent event)
    {
        ///////////////////////////////////////////////////////////////////////////////////////
        // 1. Let the scale detector to detect scaling gesture
        // 2. Let the gesture detector to detect taps

        if (event.getPointerCount() == 2)
        {
            // let the scale detector to process the event if there are multiple pointers
            mScaleDetector.onTouchEvent(event);
        }
        else if (event.getPointerCount() == 1)
        {
            // single pointer
            mTapGestureDetector.onTouchEvent(event);
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // handle view panning
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            // start tracking pointer
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                // double check, endure it's not -1
                if (mActivePointerId == -1)
                {
                    break;
                }

                // detect active pointer only
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                final float moveX = event.getX(pointerIndex);
                final float moveY = event.getY(pointerIndex);

                // only move if the ScaleGestureDetector isn't processing a gesture.
                if (!mScaleDetector.isInProgress())
                {
                    final float dx = moveX - mLastTouchX;
                    final float dy = moveY - mLastTouchY;

                    // Panning in X is blocked at an edge unless the drag points back into range.
                    // At isXMax the offset equals diffX, so only dx > 0 may pass; at isXMin the
                    // offset is 0, so only dx < 0 may pass. When isPortraitInLandscape is set
                    // (scaled width not larger than the view), both directions are mirrored.
                    if ((!isXMax || ((dx > 0.f && !isPortraitInLandscape) || (dx < 0.f && isPortraitInLandscape))) &&
                            (!isXMin || ((dx < 0.f && !isPortraitInLandscape) || (dx > 0.f && isPortraitInLandscape))))
                    {
                        mPosX += dx;
                    }

                    // Same edge rule for Y. isLandscapeInPortrait mirrors the allowed dy
                    // directions, as isPortraitInLandscape does for X.
                    if ((!isYMax || ((dy > 0.f && !isLandscapeInPortrait) || (dy < 0.f && isLandscapeInPortrait))) &&
                            (!isYMin || ((dy < 0.f && !isLandscapeInPortrait) || (dy > 0.f && isLandscapeInPortrait))))
                    {
                        mPosY += dy;
                    }
                }

                // keep the last x and y
                mLastTouchX = moveX;
                mLastTouchY = moveY;

                break;

            case MotionEvent.ACTION_UP:
                mActivePointerId = -1;
                break;

            // if more than one pointer are active, pick another one as master pointer
            case MotionEvent.ACTION_POINTER_UP:
                // The index of the lifted pointer is packed into the action bits.
                final int liftedPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(liftedPointerIndex);
                if (pointerId == mActivePointerId)
                {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = liftedPointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                break;
        }

        // The layout is recomputed on every touch event, including DOWN and UP.
        invalidateView();

        ///////////////////////////////////////////////////////////////////////////////////////
        return true;
    }

    /**
     * Invalidate the view and update the size of its children according to the current
     * scale factor.
     */
    public void invalidateView()
    {
        invalidate();

        // isViewResetAlready starts true, so no reset happens before the first zoom. After zooming
        // back to 1, only the first event resets the layout.
        if (mScaleFactor <= 1.f)
        {
            if (isViewResetAlready)
            {
                // everytime we got scalefactor = 1.0, we should have only reset it once! Filtering others
                return;
            }

            Log.d(SIZE_TAG, "Reset to Original Size");

            isViewResetAlready = true;

            resetViewSizeToAspectFit();
        }
        else
        {
            isViewResetAlready = false;
            changePlayerViewSize();
        }
    }


    /**
     * Get current scale factor
     *
     * @return current factor in the view
     */
    private float scaleFactor()
    {
        return mScaleFactor;
    }

    /**
     * Translate scale factor to be used in this view
     *
     * @return translated factor ready to be used in the view
     */
    private float translateScaleFactor()
    {
        // Content coordinates depend on both the pinch scale and the scale picked up from
        // reorientation.
        return scaleFactor() * orientationScale;
    }

    /**
     * Called upon notification of orientation change.
     */
    public void reScaleOnOrientation(int width, int height)
    {
        // aspect fit width for the current original size
        AspectFitCalculator origAspectFitCalculator = new AspectFitCalculator(origViewWidth, origViewHeight).invoke();
        int origAspectFitViewSizeW = origAspectFitCalculator.getNewWidth();

        // new view originally would be sized to fit (aspectfit) in a different screen
        int newOrigViewWidth = width;
        int newOrigViewHeight = height;

        AspectFitCalculator aspectFitCalculator = new AspectFitCalculator(newOrigViewWidth, newOrigViewHeight).invoke();
        int newAspectFitViewSizeW = aspectFitCalculator.getNewWidth();
        int newAspectFitViewSizeH = aspectFitCalculator.getNewHeight();

        // need to bump up by this factor for the new view could scale to.
        orientationScale = ((float) newAspectFitViewSizeW / (float) origAspectFitViewSizeW);

        if (sizeChangeListener != null)
        {
            sizeChangeListener.viewReOriented(orientationScale, newAspectFitViewSizeW, newAspectFitViewSizeH);
        }

        // keep the new size for tracking all future works.
        origViewWidth = newOrigViewWidth;
        origViewHeight = newOrigViewHeight;

        // must reset this to serve future orientation change
        resetViewSizeToAspectFit();
    }

    /*
     * Reset view size to original aspect fit state
     */
    public void resetViewSizeToAspectFit()
    {
        // Until setTargetAspectRatioWithDimension or reScaleOnOrientation supplies a width, there
        // is nothing to fit to.
        if (origViewWidth == 0)
        {
            // we haven't set it yet.
            return;
        }

        // need calculate and adjust (reset) size if the scale factor is 1.0.
        int fullW = origViewWidth;
        int fullH = origViewHeight;

        // aspect fit
        AspectFitCalculator aspectFitCalculator = new AspectFitCalculator(fullW, fullH).invoke();
        int newWidth = aspectFitCalculator.getNewWidth();
        int newHeight = aspectFitCalculator.getNewHeight();
        // For a 1000x800 view fitted to 1000x562, this centers the content with offsetX 0 and
        // offsetY 119.
        int offsetX = (fullW - newWidth) / 2;
        int offsetY = (fullH - newHeight) / 2;

        // reset all panning/translating params
        resetPanningParams();

        // need reset those flag as well
        setBoundFlags(true);

        mScaleFactor = 1.0f;

        if (sizeChangeListener != null)
        {
            // The listener is told 0, 0 as offsets, while the layout below uses the centering
            // offsets.
            sizeChangeListener.viewSizeChanged(scaleFactor(), newWidth, newHeight, 0, 0);
        }

        updateLayout(newWidth, newHeight, offsetX, offsetY);
    }


    /**
     * Helper class for calculating aspect fit size
     */
    private class AspectFitCalculator
    {
        private int width;
        private int height;

        private int newWidth;
        private int newHeight;

        /**
         * Constructor
         *
         * @param w width value
         * @param h height value
         */
        public AspectFitCalculator(int w, int h)
        {
            width = w;
            height = h;
        }

        public int getNewWidth()
        {
            return newWidth;
        }

        public int getNewHeight()
        {
            return newHeight;
        }

        public AspectFitCalculator invoke()
        {
            // This shrinks (width, height) to the largest box with height = width * aspectRatio.
            // Example: 1000x800 at ratio 0.5625 gives 1000x562 because 800 > 562. aspectRatio must
            // already be set through setTargetAspectRatioWithDimension.
            if (height > (int) (width * aspectRatio))
            {
                newWidth = width;
                newHeight = (int) (newWidth * aspectRatio);
            }
            else
            {
                newWidth = (int) (height / aspectRatio);
                newHeight = height;
            }

            return this;
        }
    }

    /**
     * The scale ratios in the ZoomAndPanView is maintained by both X and Y axis.
     * Assuming that the aspect ratio is same as its original ratio while trying to maintain view's
     * geometry in most of the time (except when we are moving outside of the boundaries of the view)
     */
    private void changePlayerViewSize()
    {
        // calculate new size based on aspect ratio and scale factor
        int tentW = (int) (scaleFactor() * (origViewHeight / aspectRatio));
        int tentH = (int) (scaleFactor() * aspectRatio * origViewWidth);

        // check bounds
        int newW;
        int newH;
        // aspectRatio is height / width here. Example with ratio 0.5625, original size 1000x800
        // and scale 2: tentW = 2844 and tentH = 1125. Since 1125 is not greater than (int)(2844 *
        // 0.5625) = 1599, the result is 2000x1125. That gives diffX = -1000 and diffY = -325.
        if (tentH > (int) (tentW * aspectRatio))
        {
            newW = tentW;
            newH = (int) (tentW * aspectRatio);
        }
        else
        {
            newW = (int) (tentH / aspectRatio);
            newH = tentH;
        }

        // check bounds and remove panning/translate if needed
        int diffX = origViewWidth - newW;
        int diffY = origViewHeight - newH;

        // calculate offsets
        int offsetX = diffX / 2;
        int offsetY = diffY / 2;

        // This must run before mPosX/mPosY are added to the offsets. It keeps each pan within half
        // the size difference, so the sum stays near the clamp range.
        normalizePanning(diffX, diffY);

        // adjust translation
        if (offsetX != 0)
        {
            offsetX += (int) mPosX;
        }

        if (offsetY != 0)
        {
            offsetY += (int) mPosY;
        }

        // check offsets according to panning if any region/edge/boundary are seen than we must fix them
        int clampedOffsetX = performOffsetClamping(diffX, offsetX);
        // Folding the clamp delta back into mPosX stops a drag past an edge from accumulating. The
        // next drag starts moving from the visible edge.
        mPosX += clampedOffsetX - offsetX;

        int clampedOffsetY = performOffsetClamping(diffY, offsetY);
        mPosY += clampedOffsetY - offsetY;

        // reset flags first
        setBoundFlags(false);

        // check if boundary reached for both dimensions
        detectBoundsReached(diffX, diffY, clampedOffsetX, clampedOffsetY);

        // Children are relaid out only when the size differs from the original. At a scale that
        // reproduces the original size exactly, pan offsets are not applied.
        if (newH != origViewHeight || newW != origViewWidth)
        {
            // reset the layout if only there was a size change
            if (sizeChangeListener != null)
            {
                sizeChangeListener.viewSizeChanged(scaleFactor(), newW, newH, clampedOffsetX, clampedOffsetY);
            }

            updateLayout(newW, newH, clampedOffsetX, clampedOffsetY);
        }
    }

    /**
     * Perform offset clamping (limiting) if difference in dimension gives negative value
     * such as diff = orig - new and unless the offsets lie between those limits, we will
     * see edges/boundary.
     * <p/>
     * e.g.: diffX = originalWidht - scaledWidth
     *
     * @param diff difference X/Y only
     * @param offset either offset- offsetX or offsetY
     * @return new clamped offset
     */
    private int performOffsetClamping(int diff, int offset)
    {
        // When content is larger than the view, diff is negative and the offset range is [diff,
        // 0]. Otherwise the range is [0, diff].
        if (diff < 0)
        {
            // limit offset between these 2 limits
            return (int) clamp(diff, offset, 0);
        }

        // diff at this point is >= 0
        return (int) clamp(0, offset, diff);
    }

    /**
     * Detec and set the flags if bounds has been reached for each of edges/boundaries such as
     * left, right, top, bottom
     *
     * @param diffX Difference in original width nad new width (orig-new)
     * @param diffY Difference in original height nad new height (orig-new)
     * @param offsetX Horizontal offset passed in.
     * @param offsetY Vertical offset passed in
     */
    private void detectBoundsReached(int diffX, int diffY, int offsetX, int offsetY)
    {
        // With a diff of 0 the offset is 0 and equals diffX. Only isXMax is set in that case,
        // never isXMin.
        if (offsetX == diffX)
        {
            isXMax = true;
        }
        else if (offsetX == 0)
        {
            isXMin = true;
        }

        if (offsetY == diffY)
        {
            isYMax = true;
        }
        else if (offsetY == 0)
        {
            isYMin = true;
        }

        return;
    }

    /**
     * Normalize the current diff and panning position. This is needed in case accumulated panning distance change.
     * Unless we layout next time, we will not see the picture properly
     *
     * @param diffX Difference between original and current width
     * @param diffY Difference between original and current height
     */
    private void normalizePanning(int diffX, int diffY)
    {
        // isPortraitInLandscape is true whenever the scaled width is not larger than the view.
        // Example: diffX = -1000 keeps mPosX within [-500, 500], and the int cast drops any
        // fraction.
        if (diffX < 0)
        {
            isPortraitInLandscape = false;
            mPosX = (int) clamp((diffX / 2), mPosX, -diffX / 2);
        }
        else
        {
            isPortraitInLandscape = true;
            mPosX = (int) clamp(-diffX / 2, mPosX, diffX / 2);
        }

        if (diffY < 0)
        {
            isLandscapeInPortrait = false;
            mPosY = (int) clamp((diffY / 2), mPosY, -diffY / 2);
        }
        else
        {
            isLandscapeInPortrait = true;
            mPosY = (int) clamp(-diffY / 2, mPosY, diffY / 2);
        }
    }


    /**
     * Scale the view with the given offset-scaling factor
     *
     * @param w width of the new scale
     * @param h height of the new scale
     * @param marginLeft left margin of the new scale
     * @param marginTop top margin of the new scale
     */
    private void updateLayout(int w, int h, int marginLeft, int marginTop)
    {
        // save the last offset
        lastXOffset = marginLeft;
        lastYOffset = marginTop;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View view = getChildAt(i);
            ViewGroup.LayoutParams viewLayoutParam = view.getLayoutParams();
            if (viewLayoutParam instanceof FrameLayout.LayoutParams)
            {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewLayoutParam;
                lp.width = w;
                lp.height = h;
                // Only left and top carry the offset. Children with any other LayoutParams type
                // are left untouched.
                lp.setMargins(marginLeft, marginTop, -1, -1);
                view.setLayoutParams(lp);
            }
            else if (viewLayoutParam instanceof LinearLayout.LayoutParams)
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewLayoutParam;
                lp.width = w;
                lp.height = h;
                lp.setMargins(marginLeft, marginTop, -1, -1);
                view.setLayoutParams(lp);
            }
            else if (viewLayoutParam instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewLayoutParam;
                lp.width = w;
                lp.height = h;
                lp.setMargins(marginLeft, marginTop, -1, -1);
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Transform absolute screen coordinates to this view's relative coordinates
     *
     * @param event MotionEvent to be processed
     * @return Translated point of the event
     */
    protected Point transLateTouchCoordinates(MotionEvent event)
    {
        // Example: x = 600 with lastXOffset = -500, scale 2 and orientationScale 1 maps to (600 +
        // 500) / 2 = 550.
        final float absoluteX = event.getX() - lastXOffset;
        final float absoluteY = event.getY() - lastYOffset;

        float transLatedX = (absoluteX / translateScaleFactor());
        float translatedY = (absoluteY / translateScaleFactor());

        return new Point((int) transLatedX, (int) translatedY);
    }

    /**
     * Utility function to clamp the given value by floor and ceil
     *
     * @param min floor or minimum value
     * @param value value to clamp
     * @param max ceil or maximum value
     * @return return clamped float value
     */
    private float clamp(float min, float value, float max)
    {
        return Math.max(min, Math.min(value, max));
    }


    /**
     * Tap gesture listener
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return singleTapUpOnView(e);
        }
    }

    /**
     * The Listener that listen to pinch gesture
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Start listening pinch scaling
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            final float factor = detector.getScaleFactor();

            ///////////////////////////////////////////////////////////////////////////////////////
            // multiply the original scale
            if (mScaleFactor == 1.0f)
            {
                // set new factor
                mScaleFactor = factor;

                // reset positions as well
                resetPanningParams();
            }
            else
            {
                mScaleFactor *= factor;
                // The upper cap of 10 is applied in this branch only. The lower bound of 1 below
                // is applied on both paths.
                mScaleFactor = Math.min(mScaleFactor, 10.0f);
            }

            // don't let the object get too small while scaling down
            mScaleFactor = Math.max(1.f, mScaleFactor);

            return true;
        }
    }

    /**
     * Called upon single tap on the view surface
     *
     * @param e MotionEvent from system callback
     * @return true or false
     */
    public boolean singleTapUpOnView(MotionEvent e)
    {
        // The base view ignores taps. A tap is only seen when exactly one pointer is down.
        return false;
    }

}
