/*
 * A player bottom panel with a second scrub panel for comparison. It reuses the base constructors
 * but overrides initialize to inflate the compare layout instead of the main one. Binding runs
 * through PlayerCompareBottomPanel_ViewBinding, which also fills the inherited scrubPanel and
 * playSpeedPanel, so the compare layout must hold those views too.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class PlayerCompareBottomPanel extends PlayerMainBottomPanel {

    /**
     * Left without an initializer because it is assigned during the super constructor; an
     * initializer would run afterwards and reset it to null.
     */
    @BindView (R.id.compare_player_scrub_view) protected PlayerScrubPanel compareScrubPanel;

    public PlayerCompareBottomPanel(Context context) {
        super(context);
    }

    public PlayerCompareBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerCompareBottomPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlayerScrubPanel getCompareScrubPanel() {
        return compareScrubPanel;
    }

    public SeekBar getCompareSeekBar() {
        return compareScrubPanel.seekBar;
    }

    public PlayerTimerSlider getCompareTimerSlider() {
        return compareScrubPanel.timerSlider;
    }

    @Override
    protected void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_play_seek_panel_compare_layout, this);
        ButterKnife.bind(this);
    }
}
