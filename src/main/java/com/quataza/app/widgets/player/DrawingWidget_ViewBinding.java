/*
 * Connects a DrawingWidget to the views of its inflated layout. For each bound field it looks up
 * the view by id in source, checks its type and stores it in the widget. For each clickable button
 * it also attaches a debouncing click listener that calls the matching handler on the widget. The
 * clicked views are kept in the view fields so unbind can later detach those listeners. The
 * constructor runs on the UI thread after the layout is inflated into source, and unbind may run
 * only once; it clears the widget fields and the listeners.
 */
package com.quataza.app.widgets.player;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quataza.app.production.R;

/**
 * Implements Unbinder so the owner can release every binding through a single unbind call.
 */
public class DrawingWidget_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as already released.
   */
  private DrawingWidget target;

  /**
   * There are fourteen view fields, one per button that gets a click listener, kept only so unbind
   * can remove those listeners; the three blank views have none.
   */
  private View view2131230901;

  private View view2131230842;

  private View view2131231007;

  private View view2131230773;

  private View view2131230900;

  private View view2131230860;

  private View view2131230742;

  private View view2131230841;

  private View view2131230741;

  private View view2131230740;

  private View view2131230827;

  private View view2131230816;

  private View view2131230817;

  private View view2131230774;

  @UiThread
  public DrawingWidget_ViewBinding(final DrawingWidget target, View source) {
    this.target = target;

    View view;
    // findRequiredView raises an error carrying this description if the id is absent; castView
    // then checks the view is an ImageButton before it is stored.
    view = Utils.findRequiredView(source, R.id.red_color, "field 'redButton' and method 'changeToRed'");
    target.redButton = Utils.castView(view, R.id.red_color, "field 'redButton'", ImageButton.class);
    view2131230901 = view;
    // Debounced, so a quick double tap gives one changeToRed call, which sets the shared color and
    // toggles the drawer.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToRed();
      }
    });
    // Green and yellow follow the same pattern, each ending in changeColor with its own constant.
    view = Utils.findRequiredView(source, R.id.green_color, "field 'greenButton' and method 'changeToGreen'");
    target.greenButton = Utils.castView(view, R.id.green_color, "field 'greenButton'", ImageButton.class);
    view2131230842 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToGreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.yellow_color, "field 'yellowButton' and method 'changeToYellow'");
    target.yellowButton = Utils.castView(view, R.id.yellow_color, "field 'yellowButton'", ImageButton.class);
    view2131231007 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToYellow();
      }
    });
    // The tool buttons from here through eraser each call a handler that passes one DRAWING_TOOL
    // value to changeTool, which collapses the drawer.
    view = Utils.findRequiredView(source, R.id.cirle_tool, "field 'circleButton' and method 'changeToCircle'");
    target.circleButton = Utils.castView(view, R.id.cirle_tool, "field 'circleButton'", ImageButton.class);
    view2131230773 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToCircle();
      }
    });
    view = Utils.findRequiredView(source, R.id.rectangle_tool, "field 'rectangleButton' and method 'changeToRectangle'");
    target.rectangleButton = Utils.castView(view, R.id.rectangle_tool, "field 'rectangleButton'", ImageButton.class);
    view2131230900 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToRectangle();
      }
    });
    view = Utils.findRequiredView(source, R.id.line_tool, "field 'lineButton' and method 'changeToLine'");
    target.lineButton = Utils.castView(view, R.id.line_tool, "field 'lineButton'", ImageButton.class);
    view2131230860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow_tool, "field 'arrowButton' and method 'changeToArrowLine'");
    target.arrowButton = Utils.castView(view, R.id.arrow_tool, "field 'arrowButton'", ImageButton.class);
    view2131230742 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToArrowLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.free_draw_tool, "field 'freeFormButton' and method 'changeToFreeForm'");
    target.freeFormButton = Utils.castView(view, R.id.free_draw_tool, "field 'freeFormButton'", ImageButton.class);
    view2131230841 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToFreeForm();
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow_free_draw_tool, "field 'freeArrowButton' and method 'changeToArrowFreeDraw'");
    target.freeArrowButton = Utils.castView(view, R.id.arrow_free_draw_tool, "field 'freeArrowButton'", ImageButton.class);
    view2131230741 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToArrowFreeDraw();
      }
    });
    view = Utils.findRequiredView(source, R.id.angle_tool, "field 'angleButton' and method 'changeToAngle'");
    target.angleButton = Utils.castView(view, R.id.angle_tool, "field 'angleButton'", ImageButton.class);
    view2131230740 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToAngle();
      }
    });
    view = Utils.findRequiredView(source, R.id.eraser_tool, "field 'eraserButton' and method 'changeToEraser'");
    target.eraserButton = Utils.castView(view, R.id.eraser_tool, "field 'eraserButton'", ImageButton.class);
    view2131230827 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeToEraser();
      }
    });
    // Close ends drawing by selecting NONE, which resets the toggle to its default look.
    view = Utils.findRequiredView(source, R.id.drawing_close, "field 'closeButton' and method 'endDrawing'");
    target.closeButton = Utils.castView(view, R.id.drawing_close, "field 'closeButton'", ImageButton.class);
    view2131230816 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.endDrawing();
      }
    });
    // The toggle button opens or collapses the drawer depending on isDrawerOpen.
    view = Utils.findRequiredView(source, R.id.drawing_toggle, "field 'toggleButton' and method 'drawerToggle'");
    target.toggleButton = Utils.castView(view, R.id.drawing_toggle, "field 'toggleButton'", ImageButton.class);
    view2131230817 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.drawerToggle();
      }
    });
    // Placeholders get no listener and no stored view field, so unbind only nulls them on the
    // widget; blank3 must also be a Button.
    target.blankButton1 = Utils.findRequiredView(source, R.id.blank1, "field 'blankButton1'");
    target.blankButton2 = Utils.findRequiredView(source, R.id.blank2, "field 'blankButton2'");
    target.blankButton3 = Utils.findRequiredViewAsType(source, R.id.blank3, "field 'blankButton3'", Button.class);
    // Clear All is bound last; its handler acts only when the eraser is selected.
    view = Utils.findRequiredView(source, R.id.clear_all_button, "field 'clearAllButton' and method 'clearAll'");
    target.clearAllButton = Utils.castView(view, R.id.clear_all_button, "field 'clearAllButton'", Button.class);
    view2131230774 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawingWidget target = this.target;
    // A second call fails here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the widget fields drops its references to the views.
    target.redButton = null;
    target.greenButton = null;
    target.yellowButton = null;
    target.circleButton = null;
    target.rectangleButton = null;
    target.lineButton = null;
    target.arrowButton = null;
    target.freeFormButton = null;
    target.freeArrowButton = null;
    target.angleButton = null;
    target.eraserButton = null;
    target.clearAllButton = null;
    target.closeButton = null;
    target.toggleButton = null;
    target.blankButton1 = null;
    target.blankButton2 = null;
    target.blankButton3 = null;

    // Removing each listener drops the view's reference to the widget, which the anonymous
    // listeners capture.
    view2131230901.setOnClickListener(null);
    view2131230901 = null;
    view2131230842.setOnClickListener(null);
    view2131230842 = null;
    view2131231007.setOnClickListener(null);
    view2131231007 = null;
    view2131230773.setOnClickListener(null);
    view2131230773 = null;
    view2131230900.setOnClickListener(null);
    view2131230900 = null;
    view2131230860.setOnClickListener(null);
    view2131230860 = null;
    view2131230742.setOnClickListener(null);
    view2131230742 = null;
    view2131230841.setOnClickListener(null);
    view2131230841 = null;
    view2131230741.setOnClickListener(null);
    view2131230741 = null;
    view2131230740.setOnClickListener(null);
    view2131230740 = null;
    view2131230827.setOnClickListener(null);
    view2131230827 = null;
    view2131230816.setOnClickListener(null);
    view2131230816 = null;
    view2131230817.setOnClickListener(null);
    view2131230817 = null;
    view2131230774.setOnClickListener(null);
    view2131230774 = null;
  }
}
