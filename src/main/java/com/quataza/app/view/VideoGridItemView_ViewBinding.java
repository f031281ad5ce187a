/*
 * Connects a VideoGridItemView to its inflated children. The constructor looks up each required id
 * under source and writes the cast view straight into the tile's fields, and unbind clears them
 * again. A lookup throws, naming the field, when an id is missing or has the wrong view type, so a
 * layout that drops one of these ids breaks construction of the tile. unbind works once and throws
 * on any later call.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class VideoGridItemView_ViewBinding implements Unbinder {
  private VideoGridItemView target;

  @UiThread
  public VideoGridItemView_ViewBinding(VideoGridItemView target, View source) {
    this.target = target;

    target.progressView = Utils.findRequiredViewAsType(source, R.id.videoProgressOverlay, "field 'progressView'", VideoTileProgressView.class);
    target.failedView = Utils.findRequiredViewAsType(source, R.id.videoFailedOverlay, "field 'failedView'", VideoActionFailedView.class);
    target.defaultStatusView = Utils.findRequiredViewAsType(source, R.id.videoDefaultOverlay, "field 'defaultStatusView'", VideoTileDefaultStatusView.class);
    target.cloudIconImageView = Utils.findRequiredViewAsType(source, R.id.videoCloudIcon, "field 'cloudIconImageView'", ImageView.class);
    target.videoCommentCount = Utils.findRequiredViewAsType(source, R.id.videoCommentCount, "field 'videoCommentCount'", TextView.class);
    target.thumbnailImageView = Utils.findRequiredViewAsType(source, R.id.videoThumbnail, "field 'thumbnailImageView'", ImageView.class);
    target.mCommentHolder = Utils.findRequiredViewAsType(source, R.id.comment_holder, "field 'mCommentHolder'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoGridItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference before clearing the fields marks this binding as spent, which is what
    // the null check above detects on a repeat call.
    this.target = null;

    target.progressView = null;
    target.failedView = null;
    target.defaultStatusView = null;
    target.cloudIconImageView = null;
    target.videoCommentCount = null;
    target.thumbnailImageView = null;
    target.mCommentHolder = null;
  }
}
