/*
 * Fills the base panel's two fields from the inflated views, checking each view's type, and clears
 * them again on unbind. Subclass bindings call this constructor first and inherit unbind.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class PlayerMainBottomPanel_ViewBinding implements Unbinder {
  private PlayerMainBottomPanel target;

  @UiThread
  public PlayerMainBottomPanel_ViewBinding(PlayerMainBottomPanel target, View source) {
    this.target = target;

    // Both views are required; an absent id or a view of another type raises an error naming the
    // field.
    target.scrubPanel = Utils.findRequiredViewAsType(source, R.id.player_scrub_view, "field 'scrubPanel'", PlayerScrubPanel.class);
    target.playSpeedPanel = Utils.findRequiredViewAsType(source, R.id.player_play_panel_view, "field 'playSpeedPanel'", PlayerPlaySpeedControlPanel.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerMainBottomPanel target = this.target;
    // Throws on a second call, since the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrubPanel = null;
    target.playSpeedPanel = null;
  }
}
