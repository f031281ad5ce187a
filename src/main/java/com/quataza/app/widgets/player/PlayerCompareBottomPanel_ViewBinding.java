/*
 * Binds the compare panel: the base binding first fills scrubPanel and playSpeedPanel, then the
 * extra compare scrub panel is looked up and checked to be a PlayerScrubPanel.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class PlayerCompareBottomPanel_ViewBinding extends PlayerMainBottomPanel_ViewBinding {
  private PlayerCompareBottomPanel target;

  @UiThread
  public PlayerCompareBottomPanel_ViewBinding(PlayerCompareBottomPanel target, View source) {
    super(target, source);

    this.target = target;

    target.compareScrubPanel = Utils.findRequiredViewAsType(source, R.id.compare_player_scrub_view, "field 'compareScrubPanel'", PlayerScrubPanel.class);
  }
}
