/*
 * Binds PlayerTimerSlider's image and text views from its inflated layout by id and type, throwing
 * at bind time if either is missing or has the wrong type, and sets both fields to null on unbind.
 * Calling unbind a second time throws IllegalStateException.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class PlayerTimerSlider_ViewBinding implements Unbinder {
    private PlayerTimerSlider target;

    @UiThread
    public PlayerTimerSlider_ViewBinding(PlayerTimerSlider target, View source) {
        this.target = target;

        target.imageView = Utils.findRequiredViewAsType(source, R.id.timer_slider_image, "field 'imageView'", ImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.seekbar_text_view, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        PlayerTimerSlider target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
        target.textView = null;
    }
}
