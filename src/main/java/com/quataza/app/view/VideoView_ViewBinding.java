/*
 * Binds VideoView's texture view and drawing view from its inflated layout and nulls them on
 * unbind. A missing id or wrong view type throws during construction, naming the field. A second
 * unbind throws IllegalStateException.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class VideoView_ViewBinding implements Unbinder {
  private VideoView target;

  @UiThread
  public VideoView_ViewBinding(VideoView target, View source) {
    this.target = target;

    target.videoPlayerTextureView = Utils.findRequiredViewAsType(source, R.id.movie_texture_view, "field 'videoPlayerTextureView'", VideoPlayerTextureView.class);
    target.videoDrawingView = Utils.findRequiredViewAsType(source, R.id.paint_view, "field 'videoDrawingView'", VideoDrawingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields marks the binding as used, so the check above fails on any
    // later call.
    this.target = null;

    target.videoPlayerTextureView = null;
    target.videoDrawingView = null;
  }
}
