/*
 * A GridView that behaves like its parent and only makes the vertical scroll offset readable from
 * outside the view.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class QuatazaGridView extends GridView {

    public QuatazaGridView(Context context) {
        super(context);
    }

    public QuatazaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuatazaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Declaring the override public lets other classes read the offset, and the value comes
     * straight from GridView.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }


}
