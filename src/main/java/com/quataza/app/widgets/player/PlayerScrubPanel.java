/*
 * A frame holding the time slider, a scrubber wheel and a seek bar, bound from its layout at
 * construction. On a configuration change it waits for the next layout pass and then asks the
 * timer slider to place itself over the seek bar again, since the seek bar's size and position can
 * change with the configuration.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;
import com.quataza.app.view.scrubber.ScrubberView;

public class PlayerScrubPanel extends FrameLayout {
    @BindView(R.id.timer_slider) public PlayerTimerSlider timerSlider;
    @BindView(R.id.scrubber_view) public ScrubberView scrubWheel;
    @BindView(R.id.seekBar) public SeekBar seekBar;

    public PlayerScrubPanel(Context context) {
        super(context);
        initialize(context);
    }

    public PlayerScrubPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PlayerScrubPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_scrub_panel_layout, this);
        ButterKnife.bind(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Captured before super so the listener below can remove itself through it after the first
        // layout, making the repositioning happen once per change.
        final View view = seekBar;
        super.onConfigurationChanged(newConfig);
        // Waiting for layout matters because repositionTimer reads the seek bar's width, padding
        // and top, which keep their old values until the new layout has run.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Skips the repositioning if either field has been cleared by unbind before the
                // layout pass arrives.
                if (timerSlider != null && seekBar != null) {
                    timerSlider.repositionTimer(seekBar);
                }
            }
        });
    }
}
