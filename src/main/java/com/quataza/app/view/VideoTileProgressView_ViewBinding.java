/*
 * Fills the label and progress bar fields of a VideoTileProgressView from its inflated layout, and
 * unbind nulls them. Each lookup throws, naming the field, if the id is missing or is the wrong
 * view type. unbind may run only once.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class VideoTileProgressView_ViewBinding implements Unbinder {
  private VideoTileProgressView target;

  @UiThread
  public VideoTileProgressView_ViewBinding(VideoTileProgressView target, View source) {
    this.target = target;

    target.actionText = Utils.findRequiredViewAsType(source, R.id.videoActionText, "field 'actionText'", TextView.class);
    target.percentText = Utils.findRequiredViewAsType(source, R.id.videoPercentOverlayText, "field 'percentText'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.videoLoadOverlayProgress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoTileProgressView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what lets the null check above reject a repeated unbind.
    this.target = null;

    target.actionText = null;
    target.percentText = null;
    target.progressBar = null;
  }
}
