/*
 * Connects a RecordingTimerView's timer text and blip image fields to views found under a source
 * view, and clears them again in unbind. Each binding can be unbound once only, because a second
 * unbind finds the target already null and throws.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class RecordingTimerView_ViewBinding implements Unbinder {
    private RecordingTimerView target;

    @UiThread
    public RecordingTimerView_ViewBinding(RecordingTimerView target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if either id is missing from source or names a view of
        // another type.
        target.timerTextView = Utils.findRequiredViewAsType(source, R.id.timer_textview, "field 'timerTextView'", TextView.class);
        target.timerBlip = Utils.findRequiredViewAsType(source, R.id.timer_blip, "field 'timerBlip'", ImageView.class);
    }

    @Override @CallSuper
    public void unbind() {
        // The local copy keeps the view reachable for the field resets below after the binding
        // drops its own reference.
        RecordingTimerView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.timerTextView = null;
        target.timerBlip = null;
    }
}
