/*
 * Shows account entries, each with a picture, name and email, in a spinner, using one row layout
 * for both the closed spinner and its drop-down list. Both getView and getDropDownView delegate to
 * getCustomView. That method inflates a row once, keeps its views in a holder on the row tag, and
 * fills them from the item at the position.
 */
package com.quataza.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quataza.app.production.R;
import com.quataza.app.widgets.SpinnerItem;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    Context context;
    int layoutResID;
    /**
     * The same list given to the superclass; getCustomView reads from it by position.
     */
    List<SpinnerItem> spinnerData;

    public CustomSpinnerAdapter(Context context, int layoutID, List<SpinnerItem> data) {
        super(context, layoutID, data);
        this.context = context;
        this.layoutResID = layoutID;
        this.spinnerData = data;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        SpinnerHolder holder = null;
        View row = convertView;

        if(row == null) {
            // Requires the context to be an Activity, because the inflater is obtained by cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);

            holder = new SpinnerHolder();
            holder.userImage = (ImageView) row.findViewById(R.id.left_pic);
            holder.name = (TextView) row.findViewById(R.id.text_main_name);
            holder.email = (TextView) row.findViewById(R.id.sub_text_email);

            row.setTag(holder);
        } else {
            holder = (SpinnerHolder) row.getTag();
        }

        SpinnerItem spinnerItem = spinnerData.get(position);
        // The drawable resource id must name an existing drawable, or the resource lookup throws.
        holder.userImage.setImageDrawable(row.getResources().getDrawable(spinnerItem.getDrawableResID()));
        holder.name.setText(spinnerItem.getName());
        holder.email.setText(spinnerItem.getEmail());

        return row;
    }

    private static class SpinnerHolder {
        ImageView userImage;
        TextView name;
        TextView email;
    }
}
