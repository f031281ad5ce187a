/*
 * Shows a contact avatar either as a letter over a default image or as an image, inflating its own
 * child layout and binding the three children with ButterKnife. Callers switch between the two
 * states with setContactInitial and setContactImageVisible. No method here sets the image content;
 * callers reach it through the public mContactImage field.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class ContactImageView extends RelativeLayout {


    @BindView(R.id.contact_default)
    public ImageView mContactDefault;
    @BindView(R.id.contact_image)
    public ImageView mContactImage;
    @BindView(R.id.contact_initial)
    public TextView mContactInitial;

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void init(Context context) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the root, so the layout's children become children of this
        // RelativeLayout and the bind below can find them.
        inflater.inflate(R.layout.contact_image_view, this);


        ButterKnife.bind(this);
    }

    public void setContactInitial(String initial) {
        mContactInitial.setVisibility(VISIBLE);
        mContactDefault.setVisibility(VISIBLE);
        mContactImage.setVisibility(GONE);
        // A null or empty initial leaves the previous text in place; otherwise only the first
        // character is kept and upper-cased, e.g. "xyz" becomes "X".
        if (initial != null && initial.length() > 0) {
            initial = initial.subSequence(0,1).toString();

            mContactInitial.setText(initial.toUpperCase());
        }
    }

    public void setContactImageVisible() {
        mContactInitial.setVisibility(GONE);
        mContactDefault.setVisibility(GONE);
        mContactImage.setVisibility(VISIBLE);
    }
}
