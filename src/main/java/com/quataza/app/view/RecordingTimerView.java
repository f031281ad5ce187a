/*
 * Recording timer display made of a text label and a blip image, inflated and bound in init from
 * every constructor. Callers push each new time string through setText. Each call also flips the
 * blip between shown and hidden, so the blip blinks at the rate the text is updated.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class RecordingTimerView extends LinearLayout {

    @BindView(R.id.timer_textview)
    protected TextView timerTextView;

    @BindView(R.id.timer_blip)
    protected ImageView timerBlip;

    /**
     * Passes the same visibility on to both children, so they follow the container.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        timerTextView.setVisibility(visibility);
        timerBlip.setVisibility(visibility);
    }

    public RecordingTimerView(Context context) {
        super(context);
        init(context);
    }
    public RecordingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }
    public RecordingTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recording_timer_layout, this);
        ButterKnife.bind(this);
    }

    public void setText(String text) {
        timerTextView.setText(text);
        int currentVis = timerBlip.getVisibility();
        // Toggles from the current state: VISIBLE becomes INVISIBLE, and INVISIBLE or GONE becomes
        // VISIBLE.
        timerBlip.setVisibility(currentVis == VISIBLE ? INVISIBLE : VISIBLE);

    }
}
