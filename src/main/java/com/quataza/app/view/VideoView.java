/*
 * A zoomable, pannable video surface. It inflates core_video_view_layout into the ZoomAndPanView
 * base and binds a texture view for playback and a drawing view. The drawing view is registered as
 * the base's size-change listener. A single tap is translated by the base class before being
 * handed to the drawing view.
 */
package com.quataza.app.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class VideoView extends ZoomAndPanView {

    @BindView(R.id.movie_texture_view) public VideoPlayerTextureView videoPlayerTextureView;
    @BindView(R.id.paint_view) public VideoDrawingView videoDrawingView;

    public VideoView(Context context) {
        super(context);
        initialize(context);
    }
    public VideoView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    public VideoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.core_video_view_layout, this);
        ButterKnife.bind(this);
        // This must follow bind, since videoDrawingView is null until then.
        setSizeChangeListener(videoDrawingView);
    }

    @Override
    public boolean singleTapUpOnView(MotionEvent event) {

        // The base class converts the raw touch position, so the drawing view gets a point that
        // takes the current zoom and pan into account rather than the screen x and y logged below.
        Point screenToImageCoordinates = transLateTouchCoordinates(event);
        Log.d(TOUCH_TAG, "onSingleTapUp x: " + event.getX() + " y: " + event.getY());

        // The returned boolean comes straight from the drawing view's check at the translated
        // point.
        return videoDrawingView.doesDrawingViewNeedAttention(screenToImageCoordinates.x, screenToImageCoordinates.y);
    }
}
