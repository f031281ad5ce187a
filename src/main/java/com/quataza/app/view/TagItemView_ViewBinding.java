/*
 * Connects a TagItemView's mTagText field to the tag_title view under a source view, and clears it
 * in unbind, which may run once per binding.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class TagItemView_ViewBinding implements Unbinder {
    private TagItemView target;

    @UiThread
    public TagItemView_ViewBinding(TagItemView target, View source) {
        this.target = target;

        // This fails when tag_title is missing from source or is not a TextView.
        target.mTagText = Utils.findRequiredViewAsType(source, R.id.tag_title, "field 'mTagText'", TextView.class);
    }

    @Override @CallSuper
    public void unbind() {
        TagItemView target = this.target;
        // A second unbind lands here because the target was cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTagText = null;
    }
}
