/*
 * Connects a VideoActionFailedView's failedText and retryText fields to views under a source view,
 * and clears both in unbind.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class VideoActionFailedView_ViewBinding implements Unbinder {
    private VideoActionFailedView target;

    @UiThread
    public VideoActionFailedView_ViewBinding(VideoActionFailedView target, View source) {
        this.target = target;

        // Both lookups fail if the id is missing or the view is not a TextView.
        target.failedText = Utils.findRequiredViewAsType(source, R.id.videoActionFailedText, "field 'failedText'", TextView.class);
        target.retryText = Utils.findRequiredViewAsType(source, R.id.videoActionRetryText, "field 'retryText'", TextView.class);
    }

    @Override @CallSuper
    public void unbind() {
        VideoActionFailedView target = this.target;
        // Unbinding twice throws here because the first call already cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.failedText = null;
        target.retryText = null;
    }
}
