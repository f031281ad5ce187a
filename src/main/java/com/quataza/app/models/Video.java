/*
 * Models one video that the app records or downloads, and stores it through the DatabaseObject
 * base class while Gson reads and writes it under the annotated JSON keys. The videoId drives
 * everything on disk: setVideoId recomputes the directory, and the video file path, thumbnail and
 * deletion all resolve from that directory. fillInContentValues writes the video's database row
 * and buildSubclassFromCursor reads it back, storing every enum by ordinal and passing the cloud
 * columns to VideoCloudInfo. Owner, athlete, account and tag links are written as separate mapping
 * rows, and updateFromPersonMapping reads source type and account back from the person mapping
 * row.
 */
package com.quataza.app.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.database.DatabaseObject;
import com.quataza.app.database.Schema;
import com.quataza.app.utils.DeviceUuidFactory;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.VideoUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Video extends DatabaseObject {

	/**
	 * Builds an unsaved video for a new recording, owned by the logged-in person, tagged with the
	 * unknown athlete and the default tag, with both dates set to now.
	 * LoginUtils.getLoggedInPerson() must return a person, because the account id is read from the
	 * owner two steps later.
	 */
	public static Video createVideoForRecording() {
		Video video = new Video();
		// The id is the account id, the device uuid and the millis, with a random digit 0 to 9
		// appended straight onto the millis. For example, account 42, millis 1700000000000 and
		// digit 3 give "42_<uuid>_17000000000003". Setting the id first also fixes the directory.
		video.setVideoId(QuatazaApplication.getLoggedInUserAccountId() + "_" + DeviceUuidFactory.getDeviceUuid() + "_" +
				System.currentTimeMillis() + new Random().nextInt(10));
		video.setRecordingDate(new Date());
		video.setUpdatedDate(new Date());
		Context context = QuatazaApplication.getContext();
		video.setTaggedPerson(PersonDAO.UnknownPerson.getUnknownAthlete(context));
		video.setVideoOwner(LoginUtils.getLoggedInPerson());
		video.setVideoAccountId(video.getVideoOwner().getDatabaseId());
		video.setVideoTag(VideoTag.getDefaultTag(context));

		return video;
	}

	//**************************************************************
	//*************** DatabaseObject methods ***********************
	//**************************************************************

	@Override
	public DatabaseObject updateInDatabase(ContentResolver resolver) {
		// Updating is left to VideoDAO, and its result is returned unchanged.
		return VideoDAO.updateVideo(resolver, this);
	}

	@Override
	protected Uri getContentURI() {
		return VideoDAO.getContentURI();
	}

	//**************************************************************
	//********** Start VideoCloudInfo related methods **************
	//**************************************************************

	/* whether this video has a cloud video url */
	public boolean isOnCloud() {
		// A missing VideoCloudInfo, a null videoUrl or an empty videoUrl all count as not on the
		// cloud. Only a non-empty URL returns true.
		return getVideoCloudInfo() != null && getVideoCloudInfo().getVideoUrl() != null && getVideoCloudInfo().getVideoUrl().length() > 0;
	}

	/**
	 * Checks directory/original.mp4, so the directory must already have been set through
	 * setVideoId. A file that exists but cannot be read counts as missing.
	 */
	public boolean doesVideoFileExist() {
		File videoFile = new File(getVideoFilePath());
		return videoFile.exists() && videoFile.canRead();
	}

	//**************************************************************
	//****************** Start getters and setters *****************
	//**************************************************************

	/* A flag marking this as a review video */
	@SerializedName("telestration") private boolean isReview = false;
	/**
	 * Gson uses the JSON key "telestration" for this flag. The database stores it in is_review.
	 */
	public boolean isReview() {
		return isReview;
	}
	public void setReview(boolean isReview) {
		this.isReview = isReview;
	}

	/**
	 * There is no Gson key annotation. The value is copied from the owner in
	 * createVideoForRecording and read back in updateFromPersonMapping. It is written only by
	 * getContentValuesForPersonMapping, not by fillInContentValues.
	 */
	private long videoAccountId;
	public long getVideoAccountId() {
		return videoAccountId;
	}
	public void setVideoAccountId(long videoAccountId) {
		this.videoAccountId = videoAccountId;
	}

	/* comments */
	private List<UBActivity> comments;
	public List<UBActivity> getComments() {
		return comments;
	}
	public void setComments(List<UBActivity> comments) {
		this.comments = comments;
	}

	/* type */
	public enum VideoType {
		/**
		 * The video_type column stores these constants by ordinal, so reordering or inserting
		 * constants changes how existing rows are read.
		 */
		INVALID, UGC, ReviewVideo, Lesson, Drill, DrillUGC, ComparisonVideo, ProVideo
	}
	/**
	 * A new video is UGC until a setter or a cursor read changes it.
	 */
	private VideoType videoType = VideoType.UGC;
	public VideoType getVideoType() {
		return videoType;
	}
	public void setVideoType(VideoType videoType) {
		this.videoType = videoType;
	}

	/* like count */
	private int likeCount;
	public int getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	/* short link id that you should use to build a share link */
	private String shortId;
	public String getShortId() {
		return shortId;
	}
	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	private VideoCloudInfo videoCloudInfo;
	public VideoCloudInfo getVideoCloudInfo() {
		return videoCloudInfo;
	}
	public void setVideoCloudInfo(VideoCloudInfo videoCloudInfo) {
		this.videoCloudInfo = videoCloudInfo;
	}

	/* enum to describe the status of a video */
	public enum VideoStatus {
		/**
		 * The video_status column stores these constants by ordinal, so their order must stay
		 * fixed for stored rows.
		 */
		NONE,

		// import statuses
		IMPORTING,
		IMPORT_FAILED,

		// create review statuses
		PENDING_REVIEW,
		CREATING_REVIEW,
		REVIEW_FAILED,

		// upload statuses
		UPLOADING,
		UPLOAD_FAILED,

		// download statuses
		DOWNLOADING,
		DOWNLOAD_FAILED;
	}
	/* the current status of the video */
	private VideoStatus videoStatus = VideoStatus.NONE;
	public VideoStatus getVideoStatus() {
		return videoStatus;
	}
	public void setVideoStatus(VideoStatus videoStatus) {
		this.videoStatus = videoStatus;
	}

	/* return the full file path of this video */
	public String getVideoFilePath() {
		// For example, movieDir/42_u_17000000000003/original.mp4, where the file name comes from
		// the filename field.
		return getDirectory() + "/" + getFilename();
	}

	/* return the file of this video thumbnail */
	public File getThumbnailFile() {
		// The name is always thumb.jpg in the video's directory. The File is returned whether or
		// not it exists.
		return new File(getDirectory() + "/" + "thumb.jpg");
	}
	public String getThumbnailPath() {
		File file = getThumbnailFile();
		// A null here tells getVideoThumbBitmap that the thumbnail still has to be created.
		if (!file.exists()) {
			return null;
		}

		return file.getAbsolutePath();
	}

	/* video_id */
	@SerializedName("guId") private String videoId;
	public String getVideoId() {
		return videoId;
	}
	/**
	 * Changing the id also moves the directory, and with it the video and thumbnail paths. Files
	 * already on disk under the old directory stay where they are.
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
		updateDirectory();
	}
	public void updateDirectory() {
		// The directory is the movie directory plus the raw videoId.
		directory = VideoUtils.getMovieDirectory() + "/" + videoId;
	}

	/* filename */
	private transient String filename = "original.mp4";
	/**
	 * The field is transient, so Gson skips it, and this class has no setter for it, so it stays
	 * original.mp4.
	 */
	private String getFilename() {
		return filename;
	}

	/* tags */
	@SerializedName("tags") private List<VideoTag> videoTags;
	public List<VideoTag> getVideoTags() {
		return videoTags;
	}

	/* directory */
	private String directory;
	public String getDirectory() {
		return directory;
	}
	/**
	 * mkdirs also returns false when the directory already exists, so false does not mean the
	 * directory is unusable. The directory must be non-null, because new File(null) throws.
	 */
	public boolean stageDirectory() {
		File videoDir = new File(directory);
		return videoDir.mkdirs();
	}

	/* notes */
	private String notes;
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/* recording date */
	@SerializedName("recordingDate") private Date recordingDate;
	public Date getRecordingDate() {
		return recordingDate;
	}
	public void setRecordingDate(Date recordingDate) {
		this.recordingDate = recordingDate;
	}

	/* updated date */
	@SerializedName("updateTime") private Date updatedDate;
	public Date getUpdatedDate() {
		return updatedDate;
	}
	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	/* source type */
	public static enum SourceType {
		SELF_RECORDED,
		SHARED,
		COMMUNITY,
		PREMIUM
	}
	/**
	 * This class has no setter. Only updateFromPersonMapping changes the value, using the ordinal
	 * stored in the mapping row.
	 */
	private SourceType sourceType = SourceType.SELF_RECORDED;
	public SourceType getSourceType() {
		return sourceType;
	}

	/* video owner */
	@SerializedName("owner") private Person videoOwner;
	public Person getVideoOwner() {
		return videoOwner;
	}
	public void setVideoOwner(Person videoOwner) {
		this.videoOwner = videoOwner;
	}
	/**
	 * Returns null when there is no owner, and the mapping column then gets NULL.
	 */
	public Long getVideoOwnerID() {
		return videoOwner == null ? null : videoOwner.getDatabaseId();
	}

	public Long getVideoTagID() {
		return videoTag == null ? null : videoTag.getDatabaseId();
	}

	/* tagged person */
	@SerializedName("athlete") private Person taggedPerson;
	public Person getTaggedPerson() {
		return taggedPerson;
	}
	public void setTaggedPerson(Person taggedPerson) {
		this.taggedPerson = taggedPerson;
	}
	public Long getTaggedPersonID() {
		return taggedPerson == null ? null : taggedPerson.getDatabaseId();
	}

	/* view count */
	private int viewCount;
	public  int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	/* tag */
	@SerializedName("technique") private VideoTag videoTag;
	public VideoTag getVideoTag() {
		return videoTag;
	}
	public void setVideoTag(VideoTag videoTag) {
		this.videoTag = videoTag;
	}

	//**************************************************************
	//***************** Start helper methods
	//**************************************************************

	public void deleteVideoFiles() {
		// Removes the whole video directory recursively, so the thumbnail and any other files in
		// it are deleted along with original.mp4.
		if (filename == null)
			return;

		FileUtils.deleteRecursive(new File(getDirectory()));
	}

	/**
	 * Builds one mapping row that links this video's database id to its owner, its account and its
	 * tagged athlete. The source type is stored by ordinal.
	 */
	public ContentValues getContentValuesForPersonMapping() {
		ContentValues cv = new ContentValues();
		cv.put("video_id", getDatabaseId());
		cv.put("video_owner_id", getVideoOwnerID());
		cv.put("video_account_id", getVideoAccountId());
		cv.put("video_athlete_id", getTaggedPersonID());
		cv.put("video_source_type", getSourceType().ordinal());
		return cv;
	}

	public void updateFromPersonMapping(Cursor c) {
		// The cursor's query must alias the mapping table as "video_map". A stored ordinal outside
		// SourceType.values() throws ArrayIndexOutOfBoundsException.
		int sourceTypeIndex = c.getInt(c.getColumnIndex(Schema.VideoPersonMappingTable.getAliasColumn("video_map", "video_source_type")));
		sourceType = SourceType.values()[sourceTypeIndex];

		videoAccountId = c.getLong(c.getColumnIndex(Schema.VideoPersonMappingTable.getAliasColumn("video_map", "video_account_id")));
	}

	/**
	 * Builds a separate row that links the video's database id to its tag's database id. The tag
	 * id is NULL when there is no tag.
	 */
	public ContentValues getContentValuesForTagMapping() {
		ContentValues cv = new ContentValues();
		cv.put("video_id", getDatabaseId());
		cv.put("video_tag_id", getVideoTagID());
		return cv;
	}

	@Override
	public void fillInContentValues(ContentValues cv) {
		// recordingDate and updatedDate must be non-null, because both are stored as epoch millis
		// through getTime(). When videoCloudInfo is null the cloud columns are left out of the
		// values rather than set to NULL. The is_review flag is put as a Boolean and read back as
		// the int 1.
		cv.put("video_id", getVideoId());
		cv.put("notes", getNotes());
		cv.put("recording_date", getRecordingDate().getTime());
		cv.put("updated_date", getUpdatedDate().getTime());
		cv.put("video_type", getVideoType().ordinal());
		cv.put("view_count", getViewCount());
		cv.put("like_count", getLikeCount());
		cv.put("video_short_id", getShortId());
		cv.put("video_status", getVideoStatus().ordinal());
		cv.put("is_review", isReview);

		if (videoCloudInfo != null) {
			videoCloudInfo.fillInContentValues(cv);
		}
	}

	@Override
	protected void buildSubclassFromCursor(Cursor c, String alias) {
		// The id is set first, so the directory is rebuilt from the stored id before any path is
		// used.
		setVideoId(c.getString(getColumnIndex(c, alias, "video_id")));
		setNotes(c.getString(getColumnIndex(c, alias, "notes")));
		setRecordingDate(dateFromLong(c.getLong(getColumnIndex(c, alias, "recording_date"))));
		setUpdatedDate(dateFromLong(c.getLong(getColumnIndex(c, alias, "updated_date"))));
		// An ordinal stored outside the enum's range throws ArrayIndexOutOfBoundsException here,
		// and again for video_status below.
		setVideoType(VideoType.values()[c.getInt(getColumnIndex(c, alias, "video_type"))]);
		setShortId(c.getString(getColumnIndex(c, alias, "video_short_id")));
		setViewCount(c.getInt(getColumnIndex(c, alias, "view_count")));
		setLikeCount(c.getInt(getColumnIndex(c, alias, "like_count")));
		setVideoStatus(VideoStatus.values()[c.getInt(getColumnIndex(c, alias, "video_status"))]);
		setReview(c.getInt(getColumnIndex(c, alias, "is_review")) == 1);

		// A cloud info object is created on every cursor read, even when its columns are null.
		// After a read, isOnCloud therefore depends only on video_url.
		VideoCloudInfo cloudInfo = new VideoCloudInfo();
		cloudInfo.buildSubclassFromCursor(c, alias);
		setVideoCloudInfo(cloudInfo);
	}

	/* create the thumbnail file for this video and return its path */
	public String createThumbnail() {
		// The thumbnail is made from the video file at its fixed thumbnail path, and the path
		// VideoUtils returns is passed on, including null.
		return VideoUtils.createThumbnail(getVideoFilePath(), getThumbnailFile().getAbsolutePath());
	}

	/* the thumbnail image */
	public Bitmap getVideoThumbBitmap() {
		// Uses an existing thumbnail if there is one, otherwise tries to create it. It returns
		// null only if both steps yield no path.
		String thumbPath = getThumbnailPath();
		if (thumbPath == null) {
			thumbPath = createThumbnail();
		}

		if (thumbPath == null) {
			return null;
		}

		return BitmapFactory.decodeFile(new File(thumbPath).getAbsolutePath());
	}

	@Override
	public String toString() {
		// Owner, tagged person and tag are printed on their own indented lines. Cloud info,
		// status, likes and short id are not printed.
		return "Video{" +
				"videoId='" + videoId + '\'' +
				", filename='" + filename + '\'' +
				", directory='" + directory + '\'' +
				", notes='" + notes + '\'' +
				", recordingDate=" + recordingDate +
				", updatedDate=" + updatedDate +
				", videoType=" + videoType +
				", sourceType=" + sourceType +
				", viewCount=" + viewCount +
				", \nvideoOwner =\n\t" + videoOwner +
				", \ntaggedPerson =\n\t" + taggedPerson +
				", \ntag =\n\t" + videoTag +
				'}';
	}
}
