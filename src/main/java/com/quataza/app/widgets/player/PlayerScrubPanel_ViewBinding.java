/*
 * Binds PlayerScrubPanel's three public fields to the views in its layout by id and type, and sets
 * them back to null on unbind. A missing id or a view of another type throws at bind time.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;
import com.quataza.app.view.scrubber.ScrubberView;

public class PlayerScrubPanel_ViewBinding implements Unbinder {
    private PlayerScrubPanel target;

    @UiThread
    public PlayerScrubPanel_ViewBinding(PlayerScrubPanel target, View source) {
        this.target = target;

        target.timerSlider = Utils.findRequiredViewAsType(source, R.id.timer_slider, "field 'timerSlider'", PlayerTimerSlider.class);
        target.scrubWheel = Utils.findRequiredViewAsType(source, R.id.scrubber_view, "field 'scrubWheel'", ScrubberView.class);
        target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
    }

    @Override
    public void unbind() {
        PlayerScrubPanel target = this.target;
        // A second unbind throws; after the first, the panel's fields are null, the case
        // PlayerScrubPanel's layout listener checks for.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.timerSlider = null;
        target.scrubWheel = null;
        target.seekBar = null;
    }
}
