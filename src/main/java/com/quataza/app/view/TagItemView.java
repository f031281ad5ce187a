/*
 * A LinearLayout that fills itself with the tag_active_view layout and exposes that layout's
 * tag_title text view as mTagText. Each constructor calls init after the superclass constructor,
 * so mTagText is bound before the caller gets the view.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class TagItemView extends LinearLayout {

    /**
     * ButterKnife.bind in init sets this field, so it is null only while the superclass
     * constructor runs.
     */
    @BindView(R.id.tag_title)
    public TextView mTagText;

    public TagItemView(Context context) {
        super(context);
        init(context);
    }

    public TagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    //region TagItemView

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children, and bind must come
        // afterwards because tag_title exists only once they are added.
        inflater.inflate(R.layout.tag_active_view, this);
        ButterKnife.bind(this);
    }

    //endregion
}
