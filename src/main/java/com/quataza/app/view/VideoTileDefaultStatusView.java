/*
 * The default overlay of a video tile, with date, time and tag labels. Construction inflates
 * video_tile_default_overlay into this RelativeLayout and binds the three TextViews, which callers
 * then fill through the public fields or the getters. VideoGridItemView holds one as its
 * defaultStatusView.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class VideoTileDefaultStatusView extends RelativeLayout {

    /*
    ** Views
     */
    @BindView(R.id.videoDate) public TextView videoDateText;
    @BindView(R.id.videoTime) public TextView videoTimeText;
    @BindView(R.id.videoTagText) public TextView videoTagText;

    public VideoTileDefaultStatusView(Context context) {
        super(context);
        initialize(context);
    }

    public VideoTileDefaultStatusView(Context context, AttributeSet attr) {
        super(context,attr);
        initialize(context);
    }

    public VideoTileDefaultStatusView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initialize(context);
    }

    public TextView getVideoDateText() {
        return videoDateText;
    }

    public TextView getVideoTimeText() {
        return videoTimeText;
    }

    public TextView getVideoTagText() {
        return videoTagText;
    }

    /**
     * Inflating with this as the root adds the layout's children to this view. bind must follow
     * because it finds them by id, and it throws if any of the three ids is absent.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_tile_default_overlay, this);
        ButterKnife.bind(this);
    }
}
