/*
 * A grid tile for one video. Each constructor inflates video_list_grid_item into this FrameLayout
 * and has ButterKnife fill the annotated fields, so the overlays, icons, thumbnail and comment
 * views exist once construction returns. Callers reach the child views through the public fields
 * or the getters. They set the comment badge with setVideoCommentCount and connect the comment
 * area to an adapter callback with setCommentListener. That listener keeps the Video it was given,
 * so a tile reused for another video needs a fresh call.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.adapters.VideoTileCursorAdapter;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;

public class VideoGridItemView extends FrameLayout {

    /*
    ** Views
     */
    @BindView(R.id.videoProgressOverlay)
    public VideoTileProgressView progressView;
    @BindView(R.id.videoFailedOverlay)
    public VideoActionFailedView failedView;
    @BindView(R.id.videoDefaultOverlay)
    public VideoTileDefaultStatusView defaultStatusView;
    @BindView(R.id.videoCloudIcon)
    public ImageView cloudIconImageView;
    @BindView(R.id.videoThumbnail)
    public ImageView thumbnailImageView;
    @BindView(R.id.videoCommentCount)
    public TextView videoCommentCount;
    @BindView(R.id.comment_holder)
    RelativeLayout mCommentHolder;

    public VideoGridItemView(Context context) {
        super(context);
        initialize(context);
    }

    public VideoGridItemView(Context context, AttributeSet attr) {
        super(context,attr);
        initialize(context);
    }

    public VideoGridItemView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initialize(context);
    }

    public VideoTileProgressView getProgressView() {
        return progressView;
    }

    public VideoActionFailedView getFailedView() {
        return failedView;
    }

    public VideoTileDefaultStatusView getDefaultStatusView() {
        return defaultStatusView;
    }

    public ImageView getCloudIconImageView() {
        return cloudIconImageView;
    }

    public ImageView getThumbnailImageView() {
        return thumbnailImageView;
    }
    public void setVideoCommentCount(int count) {

        // Zero shows "+" instead of a number: 0 gives "+" and 3 gives "3". Negative counts are
        // printed as they are.
        if (count == 0) {
            videoCommentCount.setText("+");
        } else {
            videoCommentCount.setText(String.valueOf(count));
        }
    }

    public void setCommentListener(final VideoTileCursorAdapter.CustomTileCallback callback, final Video video) {

        // This replaces any listener set earlier. The anonymous class captures callback and video,
        // so a click reports the ids of the Video passed in the latest call.
        mCommentHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.openVideoComments(video.getDatabaseId(), video.getVideoId());
            }
        });
    }

    /**
     * All three constructors share this setup. Inflating with this as the root attaches the
     * layout's views as children of the tile. bind must follow inflate because it finds those
     * children by id.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_list_grid_item, this);
        ButterKnife.bind(this);
    }
}
