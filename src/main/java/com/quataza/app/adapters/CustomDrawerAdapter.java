/*
 * Renders navigation drawer rows of four kinds from a list of drawer items: an account spinner, a
 * section header, a highlighted special entry, or a normal entry with icon and name. Each row
 * layout holds all four sublayouts, and getView shows the one matching the item while setting the
 * others invisible. It checks for a spinner first, then a header when a title exists, then a
 * special or normal entry. Views are cached in a holder on the row tag, and every row of any kind
 * gets its notification badge updated from the item's count.
 */
package com.quataza.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quataza.app.production.R;
import com.quataza.app.view.NotificationBadgeView;
import com.quataza.app.widgets.DrawerItem;
import com.quataza.app.widgets.SpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    Context context;
    int layoutResID;

    /**
     * The same list handed to the superclass, read directly by position in getView.
     */
    List<DrawerItem> drawerItemList;

    public CustomDrawerAdapter(Context context, int layoutID, List<DrawerItem> dataList) {
        super(context, layoutID, dataList);

        this.context = context;
        // store the context, and data model for this adapter
        this.drawerItemList = dataList;
        this.layoutResID = layoutID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        DrawerItemHolder holder = null;

        // The context must be an Activity, because the inflater is obtained from it by cast.
        if(row == null) {
            // first time this row is being loaded
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            holder = new DrawerItemHolder();

            row = inflater.inflate(layoutResID, parent, false);
            // find references to all required elements in the layout
            holder.displayName = (TextView)row.findViewById(R.id.drawer_itemName);
            holder.icon = (ImageView)row.findViewById(R.id.drawer_icon);
            holder.specialDisplayName = (TextView)row.findViewById(R.id.drawer_special_itemName);
            holder.specialIcon = (ImageView)row.findViewById(R.id.drawer_special_icon);
            holder.spinner = (Spinner)row.findViewById(R.id.drawerSpinner);
            holder.title = (TextView)row.findViewById(R.id.drawerTitle);
            holder.headerLayout = (LinearLayout)row.findViewById(R.id.headerLayout);
            holder.itemLayout = (LinearLayout)row.findViewById(R.id.itemLayout);
            holder.specialItemLayout = (LinearLayout)row.findViewById(R.id.specialItemLayout);
            holder.spinnerLayout = (LinearLayout)row.findViewById(R.id.spinnerLayout);
            holder.notificationBadgeView = (NotificationBadgeView)row.findViewById(R.id.notification_badge_view);
            // persist the references for later re-use
            row.setTag(holder);
        } else {
            // view may just be being re-used
            holder = (DrawerItemHolder)row.getTag();
        }

        // The order of checks decides the kind, so an item flagged as a spinner is shown as one
        // even if it also has a title.
        DrawerItem drawItem = drawerItemList.get(position);
        // populate each row with data
        if(drawItem.isSpinner()) {
            // INVISIBLE rather than GONE keeps the hidden sublayouts taking up their space in the
            // row.
            holder.headerLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.itemLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.specialItemLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.spinnerLayout.setVisibility(LinearLayout.VISIBLE);

            // A fresh one-entry list and spinner adapter are built on every bind of this row, from
            // a bundled drawable and fixed text.
            List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
            spinnerItems.add(new SpinnerItem(R.drawable.user1, "Sample User", "sample.user@mail.example"));
            CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(context, R.layout.custom_spinner_item, spinnerItems);
            holder.spinner.setAdapter(spinnerAdapter);
        } else if(drawItem.getTitle() != null) {
            holder.headerLayout.setVisibility(LinearLayout.VISIBLE);
            holder.itemLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.specialItemLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.spinnerLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.title.setText(drawItem.getTitle());
        } else {
            // Header and spinner are hidden here, and the nested branch below sets the two item
            // layouts, so all four layouts are set on every path.
            holder.headerLayout.setVisibility(LinearLayout.INVISIBLE);
            holder.spinnerLayout.setVisibility(LinearLayout.INVISIBLE);
            if(drawItem.isSpecial()) {
                holder.itemLayout.setVisibility(LinearLayout.INVISIBLE);
                holder.specialItemLayout.setVisibility(LinearLayout.VISIBLE);
                holder.specialIcon.setImageDrawable(row.getResources().getDrawable(drawItem.getImgResID()));
                holder.specialDisplayName.setText(drawItem.getItemName());
                // Special entries use the light text color and normal ones the dark color, set on
                // each bind so a recycled row's color never carries over.
                holder.specialDisplayName.setTextColor(context.getResources().getColor(R.color.theme_text_light));
                // The separator above a special entry shows only when it sits at position 3, and
                // is hidden explicitly otherwise since the row may be recycled.
                if(position == 3)
                    row.findViewById(R.id.drawer_upper_separator).setVisibility(View.VISIBLE);
                else
                    row.findViewById(R.id.drawer_upper_separator).setVisibility(View.INVISIBLE);
            } else {
                holder.itemLayout.setVisibility(LinearLayout.VISIBLE);
                holder.specialItemLayout.setVisibility(LinearLayout.INVISIBLE);
                holder.icon.setImageDrawable(row.getResources().getDrawable(drawItem.getImgResID()));
                holder.displayName.setText(drawItem.getItemName());
                holder.displayName.setTextColor(context.getResources().getColor(R.color.theme_text_dark));
            }
        }

        // Runs after the kind branches, so headers and the spinner row also get their badge
        // updated.
        holder.notificationBadgeView.updateWithNotifCount(drawItem.getNotificationCount());

        return row;
    }

    /***
     * Holder pattern for speeding up list view rendering
     */
    private static class DrawerItemHolder {
        // normal menu items
        TextView displayName;
        ImageView icon;
        // special menu items
        TextView specialDisplayName;
        ImageView specialIcon;
        // other menu elements
        TextView title;
        Spinner spinner;
        LinearLayout headerLayout;
        LinearLayout itemLayout;
        LinearLayout specialItemLayout;
        LinearLayout spinnerLayout;

        NotificationBadgeView notificationBadgeView;
    }
}
