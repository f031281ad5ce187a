/*
 * onTouch keeps per-gesture state in fields from ACTION_DOWN until ACTION_UP or ACTION_CANCEL
 * resets it. On ACTION_UP it may start a slide-out animation, whose end calls performDismiss to
 * collapse the row's height. Overlapping dismissals share mPendingDismisses and
 * mDismissAnimationRefCount, so the callback fires once for all of them. The scroll listener only
 * flips mPaused, which gates the start of new gestures and the moves of a running one.
 */
package com.quataza.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener that lets the rows of a ListView be swiped away sideways. A row dragged more than
 * half its width, or flung sideways, slides out and collapses; once every collapse started together
 * has finished, the callbacks get the removed positions, highest first, and the rows are restored
 * for reuse. Set it with ListView.setOnTouchListener and pass makeScrollListener to
 * setOnScrollListener, so swiping pauses while the list scrolls.
 */
public class SwipeToDismissViewListener implements View.OnTouchListener {

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Holds 1 until onTouch reads the list's width; any value below 2 is read again on the next
     * touch. Starting at 1 keeps the divisions by it away from zero.
     */
    private int mViewWidth = 1;

    /**
     * Rows whose collapse has started, collected until the last running collapse ends.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    /**
     * Raised when a slide-out starts on ACTION_UP and lowered when that row's collapse ends. Zero
     * means every started dismissal has finished.
     */
    private int mDismissAnimationRefCount = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    /**
     * Non-null only while a touch that began on a dismissable row is tracked; ACTION_MOVE,
     * ACTION_UP and ACTION_CANCEL ignore the gesture when it is null.
     */
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    public interface DismissCallbacks {
        /**
         * Whether the row at this position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * Called once the dismissed rows have collapsed. The positions are sorted highest first,
         * so removing them in order keeps the lower ones valid.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeToDismissViewListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a clearly deliberate fling dismisses; e.g. a
        // minimum of 50 px/s becomes 800 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    private void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Pauses swiping while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Paused only while the finger drags the list; a fling or idle state enables
                // swiping again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Read here rather than in the constructor because the list may not have been laid out
        // yet.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    // With no tracker created, the rest of this gesture is ignored as well.
                    return false;
                }

                // Find the row under the finger
                Rect rect = new Rect();
                int childCount = mListView.getChildCount();
                int[] listViewCoords = new int[2];
                mListView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's screen position give the touch point in
                // the list's own frame, the same frame as the children's hit rectangles.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A tracker is created only for a row the callbacks allow to be dismissed;
                    // otherwise the down view is dropped and the gesture is not followed.
                    if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // The list still gets the down event, so taps and scrolls keep working.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                // The row moved only if the drag passed the swipe threshold.
                if (mDownView != null && mSwiping) {
                    // Put the row back where it was
                    mDownView.setTranslationX(0);
                    mDownView.setAlpha(1);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Half the width uses integer division; e.g. a 1080 px wide list needs a drag of
                // more than 540 px.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction the row was dragged
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }

                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Counted before the slide starts, so a collapse that ends meanwhile cannot
                    // see zero and report too early.
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    // Not far enough: slide the row back
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // The swipe starts once horizontal movement passes the slop and vertical movement
                // is under half of it; e.g. with a slop of 24, a move of 30 px across and 10 px
                // down qualifies.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Subtracting the slop makes the row start moving from zero at the threshold;
                    // e.g. deltaX 30 with slop 24 gives a translation of 6.
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling of this gesture (tap, long press, scroll)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    // The alpha reaches 0 at half the width; e.g. in a 1080 px list a 270 px drag
                    // gives 0.5.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move keeps the list from scrolling while a row is swiped.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouchState() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Highest position first
            return other.position - position;
        }
    }

    /**
     * Collapses the row's height to zero. When the last running collapse ends, the callbacks get
     * every collected position and the rows are reset for reuse by the adapter.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // The row's height shrinks from its current value to 1 pixel over the short animation
        // time.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    // e.g. collected positions 2, 7 and 4 become the array [7, 4, 2].
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }
                    mCallbacks.onDismiss(mListView, dismissPositions);

                    // The next touch must not find a stale row under the finger
                    mDownPosition = ListView.INVALID_POSITION;

                    // The views go back to full opacity, no offset and their height, so the
                    // adapter can reuse them as normal rows.
                    for (PendingDismiss pendingDismiss : mPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        params.height = originalHeight;
                        pendingDismiss.view.setLayoutParams(params);
                    }

                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Setting the layout params each frame makes the list lay out again, pulling the
                // rows below upward.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Added before start, so the entry is already present when the end listener reads the
        // list.
        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
