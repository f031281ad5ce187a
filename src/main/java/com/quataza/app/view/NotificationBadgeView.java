/*
 * Small badge that inflates its own layout and shows a notification count; each constructor runs
 * the same inflate-and-bind step. updateWithNotifCount sets both the badge's visibility and its
 * text.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class NotificationBadgeView extends FrameLayout {

    @BindView(R.id.notification_count)
    public TextView notificationCount;

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.notification_badge_view, this);
        ButterKnife.bind(this);

    }
    public NotificationBadgeView(Context context) {
        super(context);
        initialize(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }
    public void updateWithNotifCount(int notifCount) {

        // Counts from 1 to 9 show the digit, 10 or more show "*", and zero or negative hide the
        // badge; e.g. 12 gives "*".
        if (notifCount > 0) {
            setVisibility(VISIBLE);
            if (notifCount < 10) {
                notificationCount.setText(Integer.toString(notifCount));
            } else {
                notificationCount.setText("*");
            }
        } else {
            // INVISIBLE rather than GONE, so the hidden badge still keeps its space in the layout.
            setVisibility(INVISIBLE);
        }
    }
}
