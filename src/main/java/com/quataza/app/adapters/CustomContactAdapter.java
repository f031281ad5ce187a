/*
 * Binds contacts from a ContactDataSource to list rows with a name, an optional email line, a
 * picture or initial, and a selection checkbox. Count and items are read from the data source on
 * every call rather than copied, so the list follows whatever that source returns at the time.
 * Rows are inflated once and their views kept in a holder on the row's tag. Each bind rewrites
 * text, visibility, image and check state, so a recycled row shows only its new contact.
 */
package com.quataza.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quataza.app.models.Contact;
import com.quataza.app.production.R;
import com.quataza.app.view.ContactImageView;

public class CustomContactAdapter extends BaseAdapter {
    Context context;
    int layoutResID;
    private ContactDataSource contactDataSource;

    public CustomContactAdapter(Context context, int layoutResID, ContactDataSource contactDataSource) {
        this.context = context;
        this.layoutResID = layoutResID;
        this.contactDataSource = contactDataSource;
    }

    @Override
    public int getCount() {
        return contactDataSource.getContactsForDisplay().size();
    }

    @Override
    public Object getItem(int position) {
        return contactDataSource.getContactsForDisplay().get(position);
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

        // The context must be an Activity, because the inflater is obtained from it by cast.
        if(row == null) {
            // first time this row is being loaded
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            holder = new ContactViewHolder();

            row = inflater.inflate(layoutResID, parent, false);
            // find references to all required elements in the layout
            holder.nameTextView = (TextView)row.findViewById(R.id.contact_name);
            holder.emailTextView = (TextView)row.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox)row.findViewById(R.id.contact_selected);
            holder.contactImageView = (ContactImageView)row.findViewById(R.id.contact_image_holder);
            // persist the references for later re-use
            row.setTag(holder);
        } else {
            // view may just be being re-used
            holder = (ContactViewHolder)row.getTag();
        }

        // The data source is queried again here, so its list must still hold this position or get
        // throws.
        Contact contact = contactDataSource.getContactsForDisplay().get(position);
        // populate each row with data
        if(contact.getName() != null && !contact.getName().isEmpty()) {
            holder.nameTextView.setText(contact.getName());
            holder.emailTextView.setText(contact.getEmail());
            holder.emailTextView.setVisibility(TextView.VISIBLE);
        } else {
            // With no usable name, the email moves up into the name line and the separate email
            // line is hidden.
            holder.nameTextView.setText(contact.getEmail());
            holder.emailTextView.setText("");
            holder.emailTextView.setVisibility(TextView.GONE);
        }
        // The initial comes from the name line's text, which is the email when the contact has no
        // name.
        if(contact.getImageUrl() == null) {
            holder.contactImageView.setContactInitial(holder.nameTextView.getText().toString());
        } else {
            holder.contactImageView.setContactImageVisible();
        }
        // load contact picture
        Picasso.with(context).load(contact.getImageUrl()).into(holder.contactImageView.mContactImage);
        // Check state is set on every bind so a recycled row does not keep the previous contact's
        // selection.
        holder.checkBox.setChecked(contact.isSelected());

        return row;
    }

    private static class ContactViewHolder {
        TextView nameTextView;
        TextView emailTextView;
        CheckBox checkBox;
        ContactImageView contactImageView;
    }
}
