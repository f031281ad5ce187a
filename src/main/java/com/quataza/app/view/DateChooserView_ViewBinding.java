/*
 * Binding helper that ButterKnife.bind uses for DateChooserView. It fills the four button fields
 * and the touch catcher from source by id, and unbind sets them back to null. The target reference
 * is dropped on the first unbind, so a second call throws.
 */
package com.quataza.app.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

public class DateChooserView_ViewBinding implements Unbinder {
  private DateChooserView target;

  @UiThread
  public DateChooserView_ViewBinding(DateChooserView target, View source) {
    this.target = target;

    target.mAllTime = Utils.findRequiredViewAsType(source, R.id.past_alltime, "field 'mAllTime'", Button.class);
    target.mPast24Hours = Utils.findRequiredViewAsType(source, R.id.yesterday, "field 'mPast24Hours'", Button.class);
    target.mPast30Days = Utils.findRequiredViewAsType(source, R.id.past_30_days, "field 'mPast30Days'", Button.class);
    target.mSpecificDate = Utils.findRequiredViewAsType(source, R.id.specific_date, "field 'mSpecificDate'", Button.class);
    // The touch catcher is looked up without a type check because its field is a plain View.
    target.mTouchCatcher = Utils.findRequiredView(source, R.id.touch_catcher, "field 'mTouchCatcher'");
  }

  @Override
  @CallSuper
  public void unbind() {
    DateChooserView target = this.target;
    // target is cleared before the fields, so any later unbind call fails at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAllTime = null;
    target.mPast24Hours = null;
    target.mPast30Days = null;
    target.mSpecificDate = null;
    target.mTouchCatcher = null;
  }
}
