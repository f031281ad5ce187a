package com.quataza.app.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;
import com.quataza.app.widgets.player.DrawingWidget;
import com.quataza.app.widgets.player.PlayerMainBottomPanel;

/**
 * Binds PlayMovieNativeActivity's drawing widget and bottom panel. In compare mode the layout
 * holds a PlayerCompareBottomPanel under the same id, which is also a PlayerMainBottomPanel.
 */
public class PlayMovieNativeActivity_ViewBinding implements Unbinder {
  private PlayMovieNativeActivity target;

  @UiThread
  public PlayMovieNativeActivity_ViewBinding(PlayMovieNativeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PlayMovieNativeActivity_ViewBinding(PlayMovieNativeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type.
    target.drawingWidget = Utils.findRequiredViewAsType(source, R.id.drawing_widget, "field 'drawingWidget'", DrawingWidget.class);
    target.bottomDefaultPanel = Utils.findRequiredViewAsType(source, R.id.bottom_default_panel, "field 'bottomDefaultPanel'", PlayerMainBottomPanel.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayMovieNativeActivity target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawingWidget = null;
    target.bottomDefaultPanel = null;
  }
}
