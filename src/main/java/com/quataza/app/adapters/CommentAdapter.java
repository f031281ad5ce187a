/*
 * Binds a list of comment activities to list rows, showing each commenter's name, picture or
 * initial, the comment text, and a compact age such as 5m or 2d. getView inflates a row once and
 * caches its views in a holder stored as the row's tag. It then runs three setup steps that
 * rewrite every field they touch, so recycled rows carry nothing over. A delete icon appears on
 * comments the logged-in account wrote, or on every comment when the viewer owns the video;
 * tapping it hands the comment to the callback given at construction.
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

import com.squareup.picasso.Picasso;
import com.quataza.app.models.UBActivity;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.view.ContactImageView;

import java.util.Date;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<UBActivity> {

    public static final String TAG = CommentAdapter.class.getName();

    public interface CommentCallback {
        void deleteComment(UBActivity comment);
    }

    private Context context;
    private int layoutResID;

    /**
     * When true, every row shows the delete icon no matter who wrote the comment.
     */
    private boolean isVideoOwner;
    private CommentCallback commentCallback;

    public CommentAdapter(Context context, int layoutId, List<UBActivity> comments, boolean isVideoOwner, CommentCallback commentCallback) {
        super(context, layoutId, comments);
        this.context = context;
        this.layoutResID = layoutId;
        this.isVideoOwner = isVideoOwner;
        this.commentCallback = commentCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        CommentItemHolder holder = null;

        // The context must be an Activity, because the layout inflater is taken from it by cast.
        if(row == null) {
            // first time this row is being loaded
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            holder = new CommentItemHolder();

            row = inflater.inflate(layoutResID, parent, false);
            // find references to all required elements in the layout
            holder.contactImageView = (ContactImageView)row.findViewById(R.id.contact_image_holder);
            holder.commentOwnerName = (TextView)row.findViewById(R.id.comment_owner_name);
            holder.commentDateAge = (TextView)row.findViewById(R.id.comment_date_age);
            holder.commentBody = (TextView)row.findViewById(R.id.comment_body);
            holder.commentImageDelete = (ImageView)row.findViewById(R.id.comment_delete);

            row.setTag(holder);
        } else {
            // view may just be being re-used
            holder = (CommentItemHolder)row.getTag();
        }

        final UBActivity comment = getItem(position);

        // Each step sets the views it owns on every bind, so a recycled row shows nothing from the
        // comment it displayed before.
        setupCommentDefaults(holder, comment);
        setupCommentDelete(holder, comment);
        setupCommentOwnerImage(holder, comment);

        return row;
    }

    private void setupCommentDefaults(CommentItemHolder holder, UBActivity comment) {
        holder.commentOwnerName.setText(comment.getOwner().getName());
        // The age is measured against the clock at bind time, so it only advances when the row is
        // rebound.
        holder.commentDateAge.setText(convertDateAgeToSingleDigit(comment.getPerformedTime()));
        holder.commentBody.setText(comment.getComment());
    }

    /**
     * Ownership is an id comparison that ignores case. Both branches set visibility and the
     * listener, because the else branch must clear a listener left on a recycled row by a
     * deletable comment.
     */
    private void setupCommentDelete(CommentItemHolder holder, final UBActivity comment) {
        // check if the comment belongs to the current logged in user or the current user is the video owner
        if(LoginUtils.getLoggedInAccountId().equalsIgnoreCase(comment.getOwner().getAccountId()) || isVideoOwner) {
            holder.commentImageDelete.setVisibility(ImageView.VISIBLE);
            holder.commentImageDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentCallback.deleteComment(comment);
                }
            });
        } else {
            holder.commentImageDelete.setOnClickListener(null);
            holder.commentImageDelete.setVisibility(ImageView.GONE);
        }
    }

    private void setupCommentOwnerImage(CommentItemHolder holder, UBActivity comment) {
        // Without a URL, the initial is set only when the owner has a non-empty name.
        if(comment.getOwner().getProfilePicUrl() == null) {
            if (comment.getOwner().getName() != null && comment.getOwner().getName().length() > 0) {
                holder.contactImageView.setContactInitial(comment.getOwner().getName());
            }
        } else {
            holder.contactImageView.setContactImageVisible();
        }
        // Loading on every bind, even with a null URL, gives Picasso a fresh request for the
        // recycled image view, replacing the one left by its previous row.
        Picasso.with(context).load(comment.getOwner().getProfilePicUrl()).into(holder.contactImageView.mContactImage);
    }

    /**
     * Picks the largest unit the age strictly exceeds and truncates. For example, 90,000,000 ms is
     * over a day's 86,400,000, giving 1d, while exactly 86,400,000 falls to the hour branch as
     * 24h, and exactly 60,000 ms gives 60s. A performed time in the future gives a negative age
     * that lands in the seconds branch.
     */
    private static String convertDateAgeToSingleDigit(Date activityPerformedDate) {
        long msAge = System.currentTimeMillis() - activityPerformedDate.getTime();
        if(msAge > 24 * 60 * 60 * 1000) {
            // if age greater than 1 day
            long age = msAge / (24 * 60 * 60 * 1000);
            return Long.toString(age) + "d";
        } else if(msAge > 60 * 60 * 1000) {
            // if age greater than an hour
            long age = msAge / (60 * 60 * 1000);
            return Long.toString(age) + "h";
        } else if(msAge > 60 * 1000) {
            // if age greater than a min
            long age = msAge / (60 * 1000);
            return Long.toString(age) + "m";
        } else {
            long age = msAge / (1000);
            return Long.toString(age) + "s";
        }
    }

    private static class CommentItemHolder {
        ContactImageView contactImageView;
        TextView commentOwnerName;
        TextView commentDateAge;
        TextView commentBody;
        ImageView commentImageDelete;
    }
}
