/*
 * A draggable label that shows a playback time and sits above a seek bar, following its progress.
 * updateSlider sets the text from a total time and an optional progress time, then repositionTimer
 * turns the seek bar's progress into a left margin within the bar's padded width. Touches on the
 * label become progress values passed to the OnSliderDragListener, wrapped in the start and stop
 * tracking callbacks it inherits from the SeekBar listener. setAssociatedSeekBar must be called
 * before a drag, or before updateSlider is given a null progress time, since those paths read that
 * seek bar.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.player.VideoStatRetriever;
import com.quataza.app.production.R;
import com.quataza.app.view.Drawing;

import java.text.DecimalFormat;

public class PlayerTimerSlider extends RelativeLayout implements View.OnTouchListener {
    @BindView(R.id.timer_slider_image) ImageView imageView;
    @BindView(R.id.seekbar_text_view) TextView textView;

    /**
     * Running left offset of the drag in pixels, reset to the current left margin on each touch
     * down and grown by raw x movement after it.
     */
    int xDiff = 0;
    private int prevXMotion = 0;
    private SeekBar associatedSeekBar;
    private OnSliderDragListener onSliderDragListener;

    public interface OnSliderDragListener extends SeekBar.OnSeekBarChangeListener {
        void changeProgress(SeekBar seekBar, final int updatedProgressValue);
    }

    public PlayerTimerSlider(Context context) {
        super(context);
        init(context);

    }

    public PlayerTimerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerTimerSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnSliderDragListener(OnSliderDragListener listener) {
        this.onSliderDragListener = listener;
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_timer_slider, this);
        ButterKnife.bind(this);
        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        textView.setTextSize(18);
        textView.setWidth(imageView.getWidth());
        setOnTouchListener(this);
    }

    public void updateSlider(float totalTime, Float newProgressTime) {
        updateTimerValue(totalTime, newProgressTime);
        repositionTimer(associatedSeekBar);
    }

    public void repositionTimer(SeekBar seekBar) {
        if (seekBar == null) return;
        final int seekBarAvailableWidth = maxTimerPosition(seekBar);

        // Multiplying before dividing keeps integer precision: with 960 pixels available and
        // progress at half of NUM_SEEK_STEPS, leftMargin is 480.
        final int leftMargin = seekBarAvailableWidth * seekBar.getProgress() / VideoStatRetriever.NUM_SEEK_STEPS;
        // Lifts the label above the seek bar's content by the value
        // Drawing.getDeviceIndependentPixelUnit returns for 30.
        final int topMargin = seekBar.getTop() - seekBar.getPaddingTop() - ((int) Drawing.getDeviceIndependentPixelUnit(30f));
        // The layout params must be FrameLayout.LayoutParams, or this cast throws
        // ClassCastException.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.setMargins(leftMargin, topMargin, -2, -2);
        setLayoutParams(layoutParams);
    }

    private void updateTimerValue(float totalTime, Float progressTime) {
        String timerText = "0.00";
        // A total time of zero or less shows "0.00". Otherwise a null progress time is derived
        // from the seek bar (a total of 120 at half of NUM_SEEK_STEPS gives 60), and a given one
        // is capped at the total.
        if (totalTime > 0) {
            if (progressTime == null) {
                progressTime = totalTime * associatedSeekBar.getProgress() / VideoStatRetriever.NUM_SEEK_STEPS;
            }
            else {
                progressTime = Math.min(totalTime, progressTime);
            }
            // Gives at least one integer digit and exactly two decimals: 3.14159 becomes "3.14"
            // and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("####0.00");
            timerText = df.format(progressTime);
        }
        textView.setText(timerText);
    }

    /**
     * Returns the track width inside the seek bar's padding, or 0 without a seek bar; a 1000 pixel
     * bar with 20 pixels of padding on each side gives 960.
     */
    private int maxTimerPosition(SeekBar seekBar) {
        if (seekBar == null) return 0;
        return seekBar.getWidth() - seekBar.getPaddingStart() - seekBar.getPaddingEnd();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a listener the touch is not consumed and drags do nothing.
        if(onSliderDragListener == null) return false;
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        final int leftMargin = params.leftMargin;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onSliderDragListener.onStartTrackingTouch(associatedSeekBar);
                // Raw screen coordinates are used because view-relative x would shift whenever the
                // label itself moves under the finger.
                prevXMotion = (int) event.getRawX();
                xDiff = leftMargin;
                break;
            case MotionEvent.ACTION_UP:
                onSliderDragListener.onStopTrackingTouch(associatedSeekBar);
                break;
            case MotionEvent.ACTION_MOVE:
                final int currentX = (int) event.getRawX();
                xDiff = xDiff + currentX - prevXMotion;
                prevXMotion = currentX;
                break;
            // Other actions, such as cancel, are consumed without reporting any progress.
            default:
                return true;
        }
        // Runs after down, move and up alike; a left margin of 100, a down at raw x 300 and a move
        // to 340 give xDiff 140.
        updateSliderLocation();
        return true;
    }

    private void updateSliderLocation() {
        // Offsets outside the track are dropped rather than clamped, while xDiff keeps
        // accumulating, so dragging back into range resumes reporting. On a 960 pixel track, xDiff
        // 480 maps to half of NUM_SEEK_STEPS. The label itself moves only when repositionTimer
        // runs.
        if (xDiff < 0 || xDiff >= maxTimerPosition(associatedSeekBar)) return;
        final int progressValue = VideoStatRetriever.NUM_SEEK_STEPS * xDiff / maxTimerPosition(associatedSeekBar);
        onSliderDragListener.changeProgress(associatedSeekBar, progressValue);
    }

    public void setAssociatedSeekBar(SeekBar associatedSeekBar) {
        this.associatedSeekBar = associatedSeekBar;
    }
}
