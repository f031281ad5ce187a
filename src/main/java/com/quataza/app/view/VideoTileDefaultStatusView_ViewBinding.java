/*
 * Fills the three TextView fields of a VideoTileDefaultStatusView from its inflated layout, and
 * unbind nulls them again. A missing or mistyped id throws during construction with the field
 * named in the message. A second unbind throws IllegalStateException.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class VideoTileDefaultStatusView_ViewBinding implements Unbinder {
  private VideoTileDefaultStatusView target;

  @UiThread
  public VideoTileDefaultStatusView_ViewBinding(VideoTileDefaultStatusView target, View source) {
    this.target = target;

    target.videoDateText = Utils.findRequiredViewAsType(source, R.id.videoDate, "field 'videoDateText'", TextView.class);
    target.videoTimeText = Utils.findRequiredViewAsType(source, R.id.videoTime, "field 'videoTimeText'", TextView.class);
    target.videoTagText = Utils.findRequiredViewAsType(source, R.id.videoTagText, "field 'videoTagText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoTileDefaultStatusView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes the binding single-use, as the check above enforces.
    this.target = null;

    target.videoDateText = null;
    target.videoTimeText = null;
    target.videoTagText = null;
  }
}
