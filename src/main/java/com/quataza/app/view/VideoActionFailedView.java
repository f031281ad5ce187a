/*
 * A clickable LinearLayout that shows a failure message and a retry label from
 * video_tile_action_failed_layout. Each constructor inflates the layout and binds failedText and
 * retryText. Callers then pick the message with one of three update methods, each of which
 * replaces failedText with a share, download or review failure string. This class only exposes the
 * retry text and never changes it.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class VideoActionFailedView extends LinearLayout {

    /**
     * ButterKnife.bind in initialize sets this field from videoActionFailedText.
     */
    @BindView(R.id.videoActionFailedText)
    public TextView failedText;
    public TextView getRetryText() {
        return retryText;
    }
    public TextView getFailedText() {
        return failedText;
    }

    /**
     * Bound from videoActionRetryText and reachable through getRetryText.
     */
    @BindView(R.id.videoActionRetryText)
    public TextView retryText;


    public VideoActionFailedView(Context context) {
        super(context);
        this.initialize(context);
    }

    public VideoActionFailedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context);
    }

    public VideoActionFailedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize(context);
    }

    //region VideoActionFailedView

    private void initialize(Context context) {
        // Inflate XML
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root, the layout's views become children, so the bind that follows can find
        // both ids.
        inflater.inflate(R.layout.video_tile_action_failed_layout, this);

        // Bind views
        ButterKnife.bind(this);

        // A clickable view takes touch events for itself, so taps on the panel do not reach views
        // behind it.
        this.setClickable(true);
    }

    public void updateToUploadView() {
        // Each update method overwrites the earlier message, so the last call decides the text
        // shown.
        this.failedText.setText(this.getContext().getResources().getString(R.string.share_failed));
    }

    public void updateToDownloadView() {
        this.failedText.setText(this.getContext().getResources().getString(R.string.download_failed));
    }

    public void updateToReviewView() {
        this.failedText.setText(this.getContext().getResources().getString(R.string.review_failed));
    }

    //endregion
}
