/*
 * A progress overlay for a video tile, with an action label, a percent label and a progress bar.
 * Construction inflates video_tile_progress_layout, binds the three children, makes the overlay
 * clickable and gives the bar a custom progress drawable. The updateTo methods only change the
 * label to suit the current action; the upload one also clears the bar background. Callers set the
 * percent text and bar progress through the fields or the getters.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class VideoTileProgressView extends FrameLayout {

    /*
    ** Views
     */
    @BindView(R.id.videoActionText)
    public TextView actionText;
    @BindView(R.id.videoPercentOverlayText)
    public TextView percentText;
    @BindView(R.id.videoLoadOverlayProgress)
    public ProgressBar  progressBar;

    public VideoTileProgressView(Context context){
        super(context);
        initialize(context);
    }

    public VideoTileProgressView(Context context, AttributeSet attr) {
        super(context,attr);
        initialize(context);
    }

    public VideoTileProgressView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initialize(context);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getActionText() {
        return actionText;
    }

    public TextView getPercentText() {
        return percentText;
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_tile_progress_layout, this);
        ButterKnife.bind(this);
        // Being clickable, the overlay consumes taps itself, so a tap on a tile in progress does
        // not reach the views beneath it.
        setClickable(true);

        // This must run after bind, since progressBar is null until then.
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progressbar_video_download));
    }

    public void updateToUploadView() {
        actionText.setText(getContext().getResources().getString(R.string.video_sharing));
        // Only the upload state touches the bar background. The other two methods leave it as it
        // was, so moving from upload to download keeps it transparent.
        progressBar.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
    }

    public void updateToReviewInProgressView() {
        // Only this label is upper-cased in code; the other two show their string resources as
        // written.
        actionText.setText(getContext().getResources().getString(R.string.video_review_in_progress).toUpperCase());
    }

    public void updateToDownloadView() {
        actionText.setText(getContext().getResources().getString(R.string.video_downloading));
    }
}
