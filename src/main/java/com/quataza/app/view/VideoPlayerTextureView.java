/*
 * A TextureView that VideoView's layout binds as its movie view; it adds no behaviour of its own,
 * since every constructor forwards to TextureView and then calls an empty initialize.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoPlayerTextureView extends TextureView {

    public VideoPlayerTextureView(Context context) {
        super(context);
        initialize(context);
    }

    public VideoPlayerTextureView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    public VideoPlayerTextureView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initialize(context);
    }

    /**
     * All three constructors call this, so any setup added here runs however the view is created.
     */
    private void initialize(Context context) {}
}
