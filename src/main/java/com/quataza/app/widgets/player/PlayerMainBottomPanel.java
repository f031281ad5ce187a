/*
 * A player bottom panel that inflates a layout holding a scrub panel and a play speed panel.
 * Getters expose both panels, along with the scrub panel's seek bar, timer slider and scrub wheel.
 * Every constructor calls initialize, which subclasses can override to inflate a different layout.
 * Because initialize runs inside the super constructor, an override must not rely on its own
 * class's field initializers having run yet.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;
import com.quataza.app.view.scrubber.ScrubberView;

public class PlayerMainBottomPanel extends RelativeLayout {

    @BindView (R.id.player_scrub_view) protected PlayerScrubPanel scrubPanel;
    @BindView(R.id.player_play_panel_view) protected PlayerPlaySpeedControlPanel playSpeedPanel;

    public PlayerMainBottomPanel(Context context) {
        super(context);
        initialize(context);
    }

    public PlayerMainBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PlayerMainBottomPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public PlayerPlaySpeedControlPanel getPlaySpeedPanel() {
        return playSpeedPanel;
    }

    public PlayerScrubPanel getScrubPanel() {
        return scrubPanel;
    }

    /**
     * The scrub panel getters read scrubPanel directly, so they work only after initialize has
     * bound it.
     */
    public PlayerTimerSlider getTimerSlider() {
        return scrubPanel.timerSlider;
    }

    public ScrubberView getScrubWheel() {
        return scrubPanel.scrubWheel;
    }

    public SeekBar getSeekBar() {
        return scrubPanel.seekBar;
    }

    protected void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_play_seek_panel_layout, this);
        ButterKnife.bind(this);
    }
}
