/*
 * A row of playback controls: a play/pause button, a slow-mo button and four speed buttons for 1,
 * 0.5, 0.25 and 0.125. When closed, only the slow-mo button shows, labelled with the current
 * speed; tapping it opens the panel, hiding slow-mo and showing the four speed buttons enabled.
 * Picking a speed stores it, closes the panel and reports the value to the
 * PlaySpeedChangeListener, which also receives play toggles. The play/pause button is never shown
 * or hidden here.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quataza.app.production.R;

import java.util.ArrayList;
import java.util.List;

public class PlayerPlaySpeedControlPanel extends RelativeLayout {
    protected final static String TAG = PlayerPlaySpeedControlPanel.class.getSimpleName();

    /**
     * Actions that show, hide, enable or disable the speed buttons.
     */
    final static ButterKnife.Action<View> DISAPPEAR = new ButterKnife.Action<View>() {
        @Override
        public void apply(@NonNull View view, int index) {
            view.setVisibility(View.INVISIBLE);
        }
    };

    final static ButterKnife.Action<View> APPEAR = new ButterKnife.Action<View>() {
        @Override
        public void apply(@NonNull View view, int index) {
            view.setVisibility(View.VISIBLE);
        }
    };

    final static ButterKnife.Action<View> DISABLE = new ButterKnife.Action<View>() {
        @Override
        public void apply(@NonNull View view, int index) {
            view.setEnabled(false);
        }
    };

    final static ButterKnife.Action<View> ENABLE = new ButterKnife.Action<View>() {
        @Override
        public void apply(@NonNull View view, int index) {
            view.setEnabled(true);
        }
    };

    /**
     * Receives the panel's output; one must be registered through setPlaySpeedChangeListener
     * before the user taps play or a speed button, since both paths call it directly.
     */
    public interface PlaySpeedChangeListener {
        void changedPlaySpeed(final double newPlaySpeed);
        void togglePlay();
    }

    /**
     * Only the four speed buttons, which open and close together; slowMoButton is switched the
     * opposite way on its own.
     */
    List<View> actionButtons;

    @BindView(R.id.play_pause_button) protected ImageButton playPauseButton;
    @BindView(R.id.normal_speed_button) protected Button normalSpeedButton;
    @BindView(R.id.half_speed_button) protected Button halfSpeedButton;
    @BindView(R.id.quarter_speed_button) protected Button quarterSpeedButton;
    @BindView(R.id.eight_speed_button) protected Button eightSpeedButton;
    @BindView(R.id.slow_mo_button) protected Button slowMoButton;
    /**
     * Starts at normal speed until changeSpeed stores another; closePanel reads it to pick the
     * slow-mo label.
     */
    double selectedSpeed = 1d;

    private PlaySpeedChangeListener playSpeedChangeListener;

    public PlayerPlaySpeedControlPanel(Context context) {
        super(context);
        initialize(context);
    }

    public PlayerPlaySpeedControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PlayerPlaySpeedControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void setPlaySpeedChangeListener(PlaySpeedChangeListener playSpeedChangeListener) {
        this.playSpeedChangeListener = playSpeedChangeListener;
    }

    @OnClick
    void playClicked() {
        playSpeedChangeListener.togglePlay();
    }


    @OnClick
    void normalSpeedClicked() {
        Log.v(TAG, "normalSpeedClicked");
        changeSpeed(1d);
    }

    @OnClick
    void halfSpeedClicked() {
        Log.v(TAG, "halfSpeedClicked");
        changeSpeed(0.5d);
    }

    @OnClick
    void quarterSpeedClicked() {
        Log.v(TAG, "quarterSpeedClicked");
        changeSpeed(0.25d);
    }

    @OnClick
    void eightSpeedClicked() {
        Log.v(TAG, "eightSpeedClicked");
        changeSpeed(0.125d);
    }

    /**
     * Only opens the panel; the speed stays as it was until one of the four speed buttons is
     * tapped.
     */
    @OnClick
    void slowMoClicked() {
        openPanel();
    }

    public ImageButton getPlayPauseButton() {
        return playPauseButton;
    }

    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_play_speed_panel_layout, this);
        ButterKnife.bind(this);

        // Filled after ButterKnife.bind so the list holds the bound views rather than nulls.
        actionButtons = new ArrayList<>();

        actionButtons.add(normalSpeedButton);
        actionButtons.add(halfSpeedButton);
        actionButtons.add(quarterSpeedButton);
        actionButtons.add(eightSpeedButton);

        // Starts closed without calling the listener, so construction works before one is set.
        closePanel();
    }

    /**
     * The order matters: closePanel labels the slow-mo button from selectedSpeed, so the speed
     * must be stored first.
     */
    public void changeSpeed(double speed) {
        selectedSpeed = speed;
        closePanel();
        playSpeedChangeListener.changedPlaySpeed(selectedSpeed);
    }

    private void openPanel() {
        changeButtonState(true);
    }

    private void closePanel() {
        changeButtonState(false);
        changeSlowMoButtonOnClose();
    }

    private void changeSlowMoButtonOnClose() {
        // Exact double comparison works because the click handlers pass these same literals, all
        // exactly representable in binary. For example, changeSpeed(0.25) selects
        // quarter_speed_text, while 1 or any other value falls through to the default label.
        if (selectedSpeed == 0.5) {
            slowMoButton.setText(R.string.half_speed_text);
        }
        else if (selectedSpeed == 0.25) {
            slowMoButton.setText(R.string.quarter_speed_text);
        }
        else if (selectedSpeed == 0.125) {
            slowMoButton.setText(R.string.eight_speed_text);
        }
        else {
            slowMoButton.setText(R.string.slow_mo_default_text);
        }
    }

    /**
     * Passing true opens the panel, with the speed buttons enabled and shown and slow-mo hidden;
     * false does the reverse.
     */
    private void changeButtonState(boolean openState) {
        if (openState) {
            ButterKnife.apply(actionButtons, ENABLE);
            ButterKnife.apply(actionButtons, APPEAR);
            slowMoButton.setVisibility(View.INVISIBLE);
        }
        else {
            ButterKnife.apply(actionButtons, DISABLE);
            ButterKnife.apply(actionButtons, DISAPPEAR);
            slowMoButton.setVisibility(View.VISIBLE);
        }
    }
}
