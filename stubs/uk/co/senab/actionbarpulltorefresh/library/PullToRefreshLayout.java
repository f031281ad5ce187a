// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh.library),
// which no registry serves as a jar or aar. A FrameLayout: a downward drag that starts on a pullable child
// scrolled to its top and covers Options.scrollDistance of the layout's height starts a refresh and calls
// the OnRefreshListener; setRefreshComplete ends it.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    private final DefaultHeaderTransformer mHeaderTransformer;
    private final List<View> mPullableViews = new ArrayList<>();
    private final int mTouchSlop;
    private Options mOptions = Options.create().build();
    private OnRefreshListener mOnRefreshListener;

    private boolean mIsRefreshing;
    private boolean mIsBeingDragged;
    private View mPulledView;
    private float mInitialMotionY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderTransformer = new DefaultHeaderTransformer(context);
    }

    void setup(Options options, OnRefreshListener listener, boolean allChildrenArePullable) {
        mOptions = options;
        mOnRefreshListener = listener;
        mPullableViews.clear();
        if (allChildrenArePullable) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mHeaderTransformer.getHeaderView()) {
                    mPullableViews.add(getChildAt(i));
                }
            }
        }
        // The header is added as the top child of this layout, whereas the library shows it over
        // the activity's action bar, outside the layout.
        if (mHeaderTransformer.getHeaderView().getParent() == null) {
            addView(mHeaderTransformer.getHeaderView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public DefaultHeaderTransformer getHeaderTransformer() {
        return mHeaderTransformer;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    /** Shows or hides the refreshing state without calling the listener. */
    public void setRefreshing(boolean refreshing) {
        if (mIsRefreshing == refreshing) {
            return;
        }
        mIsRefreshing = refreshing;
        if (refreshing) {
            mHeaderTransformer.onRefreshStarted();
        } else {
            mHeaderTransformer.onReset();
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mOnRefreshListener == null || mIsRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event.getY());
                return mIsBeingDragged;
            default:
                resetTouch();
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnRefreshListener == null || mIsRefreshing) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: follow it if it started on a pullable view
                startTouch(event);
                return mPulledView != null;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event.getY());
                if (mIsBeingDragged) {
                    float distance = event.getY() - mInitialMotionY;
                    float needed = getRefreshDistance();
                    if (distance >= needed) {
                        startRefreshFromPull();
                    } else {
                        mHeaderTransformer.onPulled(Math.max(0f, distance) / needed);
                    }
                }
                return true;
            default:
                if (mIsBeingDragged && !mIsRefreshing) {
                    mHeaderTransformer.onReset();
                }
                resetTouch();
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        mIsBeingDragged = false;
        mInitialMotionY = event.getY();
        mPulledView = findPullableViewAt(event.getX(), event.getY());
    }

    private void checkDragStart(float y) {
        // Only downward travel past the slop is checked here; the library also needs the vertical
        // travel to exceed the horizontal and drops the touch after an upward move past the slop.
        if (!mIsBeingDragged && mPulledView != null && y - mInitialMotionY > mTouchSlop) {
            mIsBeingDragged = true;
        }
    }

    private void resetTouch() {
        mIsBeingDragged = false;
        mPulledView = null;
    }

    private float getRefreshDistance() {
        return Math.max(mTouchSlop + 1, getHeight() * mOptions.scrollDistance);
    }

    private void startRefreshFromPull() {
        View pulled = mPulledView;
        resetTouch();
        setRefreshing(true);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefreshStarted(pulled);
        }
    }

    /** The pullable child under the point, provided nothing under the point can scroll further up. */
    private View findPullableViewAt(float x, float y) {
        for (View view : mPullableViews) {
            if (view.getVisibility() == View.VISIBLE && view.getParent() == this
                    && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom()) {
                return canScrollUpAt(view, x - view.getLeft(), y - view.getTop()) ? null : view;
            }
        }
        return null;
    }

    private static boolean canScrollUpAt(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    return canScrollUpAt(child, x - child.getLeft() + child.getScrollX(),
                            y - child.getTop() + child.getScrollY());
                }
            }
        }
        return false;
    }
}
