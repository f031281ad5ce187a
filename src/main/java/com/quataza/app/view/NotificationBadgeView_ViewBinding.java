/*
 * Binding helper that ButterKnife.bind uses for NotificationBadgeView to fill, and later clear,
 * its single count text field.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class NotificationBadgeView_ViewBinding implements Unbinder {
  private NotificationBadgeView target;

  @UiThread
  public NotificationBadgeView_ViewBinding(NotificationBadgeView target, View source) {
    this.target = target;

    // Fails with an exception if the inflated layout has no TextView with this id.
    target.notificationCount = Utils.findRequiredViewAsType(source, R.id.notification_count, "field 'notificationCount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationBadgeView target = this.target;
    // Guards against unbinding the same instance twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationCount = null;
  }
}
