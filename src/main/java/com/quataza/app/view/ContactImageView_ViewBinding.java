/*
 * Binding helper that ButterKnife.bind uses for ContactImageView. The constructor looks up the
 * three child views by id in source and writes them into the target's fields, and unbind clears
 * them again. Each instance can be unbound only once, because the first call drops the target
 * reference.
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

public class ContactImageView_ViewBinding implements Unbinder {
  private ContactImageView target;

  @UiThread
  public ContactImageView_ViewBinding(ContactImageView target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing or the view has
    // the wrong type.
    target.mContactDefault = Utils.findRequiredViewAsType(source, R.id.contact_default, "field 'mContactDefault'", ImageView.class);
    target.mContactImage = Utils.findRequiredViewAsType(source, R.id.contact_image, "field 'mContactImage'", ImageView.class);
    target.mContactInitial = Utils.findRequiredViewAsType(source, R.id.contact_initial, "field 'mContactInitial'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactImageView target = this.target;
    // A second unbind on the same instance throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContactDefault = null;
    target.mContactImage = null;
    target.mContactInitial = null;
  }
}
