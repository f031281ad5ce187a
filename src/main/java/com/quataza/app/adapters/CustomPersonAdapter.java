/*
 * Binds persons from a PersonDataSource to list rows showing a name, an email line when both are
 * present, and a picture or initial. Each row also has a selection marker, which is hidden when
 * the list is not selectable. Count and items are read from the data source on each call, so the
 * rows follow its current list. Row views are inflated once, kept in a holder on the row tag and
 * rewritten on each bind.
 */
package com.quataza.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quataza.app.models.Person;
import com.quataza.app.production.R;
import com.quataza.app.view.ContactImageView;

public class CustomPersonAdapter extends BaseAdapter {
    private Context context;
    private int layoutResID;

    /**
     * When false, getView hides the selection marker on each row it binds.
     */
    private boolean isSelectable;

    private PersonDataSource personDataSource;

    public CustomPersonAdapter(Context context, int layoutId, PersonDataSource personDataSource, boolean isSelectable) {
        this.context = context;
        this.layoutResID = layoutId;
        this.personDataSource = personDataSource;
        this.isSelectable = isSelectable;
    }

    @Override
    public int getCount() {
        return personDataSource.getPersonsForDisplay().size();
    }

    @Override
    public Object getItem(int position) {
        return personDataSource.getPersonsForDisplay().get(position);
    }

    /**
     * Every position reports the same id of 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        ContactViewHolder holder = null;

        // The context must be an Activity, because the inflater is taken from it by cast.
        if(row == null) {
            // first time this item is being loaded
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            holder = new ContactViewHolder();

            row = inflater.inflate(layoutResID, parent, false);
            // find references to all required elements in the layout
            holder.nameTextView = (TextView)row.findViewById(R.id.contact_name);
            holder.emailTextView = (TextView)row.findViewById(R.id.contact_email);
            holder.contactImageView = (ContactImageView)row.findViewById(R.id.contact_image_holder);
            holder.selectedImageView = (ImageView)row.findViewById(R.id.circle_selected);
            // persist the references for later re-use
            row.setTag(holder);
        } else {
            // view may just be being re-used
            holder = (ContactViewHolder)row.getTag();
        }

        // The data source is queried again, so its list must still hold this position or get
        // throws.
        Person person = personDataSource.getPersonsForDisplay().get(position);

        // There are three cases: name and email show both lines, a name alone hides the email
        // line, and no name puts the email into the name line and hides the second line.
        if(person.getName() != null && !person.getName().isEmpty()) {
            if(person.getEmailId() != null && !person.getEmailId().isEmpty()) {
                // display both name and emailID
                holder.nameTextView.setText(person.getName());
                holder.emailTextView.setText(person.getEmailId());
                holder.emailTextView.setVisibility(TextView.VISIBLE);
            } else {
                // only display name
                holder.nameTextView.setText(person.getName());
                holder.emailTextView.setText("");
                holder.emailTextView.setVisibility(TextView.GONE);
            }
        } else {
            // only display emailId
            holder.nameTextView.setText(person.getEmailId());
            holder.emailTextView.setText("");
            holder.emailTextView.setVisibility(TextView.GONE);
        }

        // A null picture URL falls back to an initial taken from the displayed name line, which
        // holds the email when the person has no name. The picture load below still runs for every
        // row.
        if(person.getProfilePicUrl() == null) {
            holder.contactImageView.setContactInitial(holder.nameTextView.getText().toString());
        } else {
            holder.contactImageView.setContactImageVisible();
        }

        // Only hiding happens here; when the list is selectable, the marker keeps the visibility
        // it has from the inflated layout.
        if(!isSelectable) {
            holder.selectedImageView.setVisibility(View.GONE);
        }

        // load contact picture
        Picasso.with(context).load(person.getProfilePicUrl()).into(holder.contactImageView.mContactImage);

        return row;
    }

    /***
     * Holder pattern for speeding up list view rendering
     */
    private static class ContactViewHolder {
        TextView nameTextView;
        TextView emailTextView;
        ContactImageView contactImageView;
        ImageView selectedImageView;
    }
}
