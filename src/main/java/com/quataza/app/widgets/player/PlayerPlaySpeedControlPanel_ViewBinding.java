/*
 * Connects PlayerPlaySpeedControlPanel's button fields and click handlers to the views in its
 * inflated layout, and undoes the click wiring on unbind. The constructor looks up each of the six
 * buttons by id, stores it in the panel's field, keeps its own reference, and attaches a click
 * listener that calls the matching panel method. unbind works once: it drops the target, detaches
 * every listener and forgets the views. The panel's initialize relies on this constructor having
 * run, through ButterKnife.bind, before it reads any button field.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class PlayerPlaySpeedControlPanel_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a repeated unbind is detected.
     */
    private PlayerPlaySpeedControlPanel target;

    /**
     * Each reference is kept only so unbind can reach that view to clear its listener.
     */
    private View playPauseView;
    private View normalSpeedView;
    private View halfSpeedView;
    private View quarterSpeedView;
    private View eightSpeedView;
    private View slowMoView;

    @UiThread
    public PlayerPlaySpeedControlPanel_ViewBinding(PlayerPlaySpeedControlPanel target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with a message naming the field and method when the layout lacks
        // the id, so a missing button fails at bind time instead of surfacing later as a null.
        // castView likewise throws if the view is not an ImageButton.
        view = Utils.findRequiredView(source, R.id.play_pause_button, "field 'playPauseButton' and method 'playClicked'");
        target.playPauseButton = Utils.castView(view, R.id.play_pause_button, "field 'playPauseButton'", ImageButton.class);
        playPauseView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has handled the
        // first, so a fast double tap does not call playClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.playClicked();
            }
        });

        // Normal speed button.
        view = Utils.findRequiredView(source, R.id.normal_speed_button, "field 'normalSpeedButton' and method 'normalSpeedClicked'");
        target.normalSpeedButton = Utils.castView(view, R.id.normal_speed_button, "field 'normalSpeedButton'", Button.class);
        normalSpeedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.normalSpeedClicked();
            }
        });

        // Half speed button.
        view = Utils.findRequiredView(source, R.id.half_speed_button, "field 'halfSpeedButton' and method 'halfSpeedClicked'");
        target.halfSpeedButton = Utils.castView(view, R.id.half_speed_button, "field 'halfSpeedButton'", Button.class);
        halfSpeedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.halfSpeedClicked();
            }
        });

        // Quarter speed button.
        view = Utils.findRequiredView(source, R.id.quarter_speed_button, "field 'quarterSpeedButton' and method 'quarterSpeedClicked'");
        target.quarterSpeedButton = Utils.castView(view, R.id.quarter_speed_button, "field 'quarterSpeedButton'", Button.class);
        quarterSpeedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.quarterSpeedClicked();
            }
        });

        // Eight speed button.
        view = Utils.findRequiredView(source, R.id.eight_speed_button, "field 'eightSpeedButton' and method 'eightSpeedClicked'");
        target.eightSpeedButton = Utils.castView(view, R.id.eight_speed_button, "field 'eightSpeedButton'", Button.class);
        eightSpeedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.eightSpeedClicked();
            }
        });

        // Slow mo button.
        view = Utils.findRequiredView(source, R.id.slow_mo_button, "field 'slowMoButton' and method 'slowMoClicked'");
        target.slowMoButton = Utils.castView(view, R.id.slow_mo_button, "field 'slowMoButton'", Button.class);
        slowMoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.slowMoClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PlayerPlaySpeedControlPanel target = this.target;
        // A second unbind throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The listeners call the constructor's target parameter directly, not the field, so
        // clearing the field alone would not stop clicks; detaching each listener does. The order
        // of these pairs has no effect.
        playPauseView.setOnClickListener(null);
        playPauseView = null;
        eightSpeedView.setOnClickListener(null);
        eightSpeedView = null;
        halfSpeedView.setOnClickListener(null);
        halfSpeedView = null;
        normalSpeedView.setOnClickListener(null);
        normalSpeedView = null;
        quarterSpeedView.setOnClickListener(null);
        quarterSpeedView = null;
        slowMoView.setOnClickListener(null);
        slowMoView = null;
    }
}
