/*
 * Stores, deletes and lists comments on videos, reusing the activity persistence inherited from
 * ActivityDAO. Saving attaches the video as the comment's parent. It skips the write when exactly
 * one stored activity already has the same GUID. Listing queries the activity-to-video join and
 * builds each comment together with its owner.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.contentproviders.ActivityContentProvider;
import com.quataza.app.database.Schema;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;

import java.util.ArrayList;
import java.util.List;

public class CommentDAO extends ActivityDAO {
	
	/**********************************************************
	 * 					Save Comment
	 **********************************************************/
	public static void saveCommentsForVideo(ContentResolver cr, List<UBActivity> comments, Video onVideo) {
		// Each comment is saved on its own; the returned ids are discarded.
		for (UBActivity comment : comments) {
			saveCommentForVideo(cr, comment, onVideo);
		}
	}
	
	public static long saveCommentForVideo(ContentResolver cr, UBActivity comment, Video onVideo) {
		// The parent is set before the lookup, so it is set on the object whether the comment is
		// found or saved.
		comment.setParentObject(onVideo);
		UBActivity foundComment = findActivityByGuId(cr, comment.getGuId());
		// An already stored comment is not updated; its existing id is returned.
		if (foundComment != null) {
			return foundComment.getDatabaseId();
		}
		else {
			// Returns the new id, or the invalidated id if the save failed.
			return persistToDatabase(cr, comment);
		}
	}
	
	public static void saveCommentForVideo(ContentResolver cr, UBActivity comment) {
		// Persists with no GUID check and without setting a parent, so whatever parent the object
		// already holds is used.
		persistToDatabase(cr, comment);
	}
	
	
	/**********************************************************
	 * 					Delete Comment
	 **********************************************************/
	public static boolean deleteComment(ContentResolver cr, UBActivity activity) {
		// Deletes by GUID, so the passed object's own database id plays no part.
		return deleteActivityByGuId(cr, activity.getGuId());
	}
	
	
	/**********************************************************
	 * 					Get Comments
	 **********************************************************/
	public static List<UBActivity> getCommentsForVideo(long videoId) {
		List<UBActivity> commentList = new ArrayList<UBActivity>();
		// Selection Clause (i.e WHERE)
		String selection = "activity_type" + " = '" + "2" + "' " +
				"AND " + "parent_id" + " = " + videoId + " " +
				 "AND " + "parent_type" + " = 0";
		// Content URI
		Uri contentUri = ActivityContentProvider.ACTIVITY_2_VIDEO_JOIN_URI;
		// Content Projection
		String[] projection = createdCommentParentProjection();
		// Uses the application context's resolver, and the WHERE clause is built inline; for video
		// id 42 it reads activity_type = '2' AND parent_id = 42 AND parent_type = 0.
		Cursor cursor = QuatazaApplication.getContext().getContentResolver().query(contentUri, 
																		   projection, 
																		   selection,
																		   null, 
																		   null);
		// A null cursor yields an empty list.
		if (cursor == null) {
			return commentList;
		}
		while (cursor.moveToNext()) {
			UBActivity activity = new UBActivity();
			activity.buildPrimaryModelFromCursor(cursor);
			// A row is added only inside this check, together with an owner built from the
			// owner-prefixed columns.
			if (cursor.getColumnCount() > Schema.ActivityTable.ALL_COLUMNS.length) {
				Person owner = new Person();
				owner.buildFromCursor(cursor, "owner");
				activity.setOwner(owner);
				commentList.add(activity);
			}
		}
		cursor.close();
		return commentList;
	}	

}
