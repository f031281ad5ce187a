/*
 * Holds a video's server-side URLs, its privacy setting and an archive flag. It is not a
 * DatabaseObject itself; its columns live in the video's own row. Video.fillInContentValues and
 * Video.buildSubclassFromCursor call this class's methods with the same ContentValues, cursor and
 * alias. Column names are qualified through DatabaseObject.getQualifiedColumnName.
 */
package com.quataza.app.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.quataza.app.database.DatabaseObject;

/* cloud data of a video */
public class VideoCloudInfo {
	public String shareUrl;
	public String previewVideoUrl;
	public String thumbnailUrl;
	public String videoUrl;
	public PrivacyStatus privacyType = PrivacyStatus.PRIVATE;
	/**
	 * There is no getter or setter for this flag. It only round-trips through is_archived.
	 */
	private boolean isArchived = false;

	@Override
	public String toString() {
		return "VideoCloudInfo{" +
				"shareUrl='" + shareUrl + '\'' +
				", previewVideoUrl='" + previewVideoUrl + '\'' +
				", thumbnailUrl='" + thumbnailUrl + '\'' +
				", videoUrl='" + videoUrl + '\'' +
				", privacyType=" + privacyType +
				'}';
	}
	
	public static enum PrivacyStatus {
		/**
		 * The privacy_type column stores these constants by ordinal, so their order must stay
		 * fixed. A new instance is PRIVATE.
		 */
		PRIVATE, PUBLIC, TEAM;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	protected void buildSubclassFromCursor(Cursor c, String alias) {
		shareUrl = c.getString(c.getColumnIndex(getQualifiedColumnName(alias, "share_url")));
		previewVideoUrl = c.getString(c.getColumnIndex(getQualifiedColumnName(alias, "preview_video_url")));
		thumbnailUrl = c.getString(c.getColumnIndex(getQualifiedColumnName(alias, "thumbnail_url")));
		videoUrl = c.getString(c.getColumnIndex(getQualifiedColumnName(alias, "video_url")));
		// A stored ordinal outside PrivacyStatus.values() throws ArrayIndexOutOfBoundsException.
		// is_archived counts as true only when it equals 1.
		int privacyIndex = c.getInt(c.getColumnIndex(getQualifiedColumnName(alias, "privacy_type")));
		privacyType = PrivacyStatus.values()[privacyIndex];
		isArchived = c.getInt(c.getColumnIndex(getQualifiedColumnName(alias, "is_archived"))) == 1;
	}

	public void fillInContentValues(ContentValues cv) {
		cv.put("share_url", shareUrl);
		cv.put("preview_video_url", previewVideoUrl);
		cv.put("thumbnail_url", thumbnailUrl);
		cv.put("video_url", videoUrl);
		cv.put("privacy_type", privacyType.ordinal());
		cv.put("is_archived", isArchived);
	}

	private String getQualifiedColumnName(String alias, String column) {
		return DatabaseObject.getQualifiedColumnName(alias, column);
	}

}
