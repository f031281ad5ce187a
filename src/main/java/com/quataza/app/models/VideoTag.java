/*
 * A technique and sport label that a video carries, persisted through DatabaseObject at the
 * VideoTagContentProvider URI. Gson reads and writes the tag as "name" and the sub tag as "sport".
 * Video holds one as its videoTag and links it by database id in a separate tag mapping row.
 */
package com.quataza.app.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.quataza.app.contentproviders.VideoTagContentProvider;
import com.quataza.app.database.DatabaseObject;
import com.quataza.app.production.R;

public class VideoTag extends DatabaseObject {

	/**
	 * Returns a new unsaved tag on each call, built from the default technique and sport string
	 * resources, with lastUsed set to the current time. Nothing here writes it to the database.
	 */
	public static VideoTag getDefaultTag(Context context) {
		VideoTag unknownTag = new VideoTag();
		unknownTag.setTag(context.getResources().getString(R.string.default_tag_technique));
		unknownTag.setSubTag(context.getResources().getString(R.string.default_tag_sport));
		unknownTag.setLastUsed(System.currentTimeMillis());
		return unknownTag;
	}

	public VideoTag() {}

	//**************************************************************
	//************ Start DatabaseObject methods *******************
	//**************************************************************

	@Override
	protected void buildSubclassFromCursor(Cursor c, String alias) {
		// Columns are looked up under the given alias, which is the same alias scheme Video uses
		// through getColumnIndex.
		setTag(c.getString(getColumnIndex(c, alias, "tag_name")));
		setSubTag(c.getString(getColumnIndex(c, alias, "sub_tag_name")));
		setLastUsed(c.getLong(getColumnIndex(c, alias, "tag_last_used")));
	}

	@Override
	public void fillInContentValues(ContentValues cv) {
		cv.put("tag_name", getTag());
		cv.put("sub_tag_name", getSubTag());
		// lastUsed is stored as a long, in epoch millis when it comes from getDefaultTag.
		cv.put("tag_last_used", getLastUsed());
	}

	@Override
	protected Uri getContentURI() {
		return VideoTagContentProvider.CONTENT_URI;
	}

	//**************************************************************
	//****************** Start getters and setters *****************
	//**************************************************************

	/* tag */
	@SerializedName("name") private String tag;
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}

	/* sub tag */
	@SerializedName("sport") private String subTag;
	public String getSubTag() {
		return subTag;
	}
	public void setSubTag(String subTag) {
		this.subTag = subTag;
	}

	/* last used */
	private long lastUsed;
	/**
	 * This field has no Gson key annotation, so JSON uses the field name lastUsed.
	 */
	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}
	public long getLastUsed() {
		return lastUsed;
	}

	//**************************************************************
	//***************** Start helper methods ***********************
	//**************************************************************

	@Override
	public String toString() {
		return "VideoTag {" +
				"tag='" + tag + '\'' +
				", subTag='" + subTag + '\'' +
				", lastUsed='" + lastUsed + '\'' +
				'}';
	}
}
