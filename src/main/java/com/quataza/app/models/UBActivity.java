/*
 * Represents one user action on an object, such as commenting on, downloading or playing a video,
 * both for local storage and for posting to the backend. The static factories build a new activity
 * with a locally generated guId, the given person as owner and the video as parent.
 * setParentObject derives the parent's guid and type from whatever object is attached. A row
 * stores the activity with its owner_id, while getContentValuesForParentMapping builds a separate
 * activity-to-parent row that needs both objects to have database ids already.
 */
package com.quataza.app.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.quataza.app.contentproviders.ActivityContentProvider;
import com.quataza.app.database.DatabaseObject;
import com.quataza.app.models.serializer.DateSerializer;

import java.util.Date;
import java.util.Random;

public class UBActivity extends DatabaseObject{

    private String guId;
    private UBActivityType activityType;
    private Date performedTime;
    private String actionUrl;
    /**
     * transient keeps isRead out of the posted JSON; it is still stored in the is_read column.
     */
    private transient boolean isRead;
    private Person owner; //Person who performed the activity (could be different from curr user)
    /**
     * transient so Gson does not serialize the whole parent object; the JSON carries
     * parentObjectGuid under the key parentObject instead.
     */
    private transient DatabaseObject parentObject;
    @SerializedName("parentObject")
    private String parentObjectGuid; //GUID of the parentObject
    /**
     * Its ordinal is written as parent_type by getContentValuesForParentMapping.
     */
    private UBObjectType parentObjectType;
    private String comment; //If Type = Comment


    public static UBActivity createCommentActivity(Video video, Person currPerson, String comment){
        UBActivity activity = new UBActivity();
        // The guId joins a type prefix, the person's guId, the video id, the current milliseconds
        // and one random digit 0 to 9 with no separator, e.g. time 1234 and digit 3 end in _12343.
        activity.guId = "Comment_"+currPerson.getGuId()+"_"+video.getVideoId()+"_"+ System.currentTimeMillis()+(new Random()).nextInt(10);
        activity.setOwner(currPerson);
        activity.setParentObject(video);
        activity.parentObjectType = UBObjectType.UBVideo;
        activity.activityType = UBActivityType.Comment;
        activity.comment = comment;
        activity.performedTime = new Date();
        return activity;
    }
    public static UBActivity createDownloadActivity(Video video, Person currPerson) {
        String activityGuId = "Download_"+currPerson.getGuId()+"_"+video.getVideoId()+"_"+ System.currentTimeMillis()+(new Random()).nextInt(10);
        return getUbActivityForVideo(video, currPerson, activityGuId, UBActivityType.VideoDownload);
    }

    public static UBActivity createPlayedActivity(Video video, Person currPerson) {
        String activityGuId = "Played_"+currPerson.getGuId()+"_"+video.getVideoId()+"_"+ System.currentTimeMillis()+(new Random()).nextInt(10);
        return getUbActivityForVideo(video, currPerson, activityGuId, UBActivityType.VideoPlay);
    }

    /**
     * Shared body of the download and play factories; unlike createCommentActivity it leaves
     * comment null.
     */
    private static UBActivity getUbActivityForVideo(Video video, Person currPerson, String activityGuId, UBActivityType type) {
        UBActivity activity = new UBActivity();
        activity.guId = activityGuId;
        activity.setOwner(currPerson);
        activity.setParentObject(video);
        activity.parentObjectType = UBObjectType.UBVideo;
        activity.activityType = type;
        activity.performedTime = new Date();
        return activity;
    }

    /**
     * Copies the backend's identity and display fields onto the stored person and returns that
     * same stored object, so its database id and the fields not copied here, such as authToken,
     * email and the flags, keep their local values.
     */
    public static Person mergeActivityOwnerWithDB(Person fromBackend, Person fromDB){
        fromDB.setFirstName(fromBackend.getFirstName());
        fromDB.setLastName(fromBackend.getLastName());
        fromDB.setGuId(fromBackend.getGuId());
        fromDB.setAccountId(fromBackend.getAccountId());
        fromDB.setProfilePicUrl(fromBackend.getProfilePicUrl());
        fromDB.setUserType(fromBackend.getUserType());
        return fromDB;
    }

    /* ----------------------- Getters and Setters ----------------- */

    public Date getPerformedTime() {
        return performedTime;
    }


    public String getGuId() {
        return guId;
    }

    public UBActivityType getActivityType() {
        return activityType;
    }

    public String getComment() {
        return comment;
    }

    public DatabaseObject getParentObject() {
        return parentObject;
    }

    /**
     * Also fills parentObjectGuid and parentObjectType from the concrete class; a null or any
     * other DatabaseObject subclass leaves both unchanged while parentObject itself is still
     * replaced.
     */
    public void setParentObject(DatabaseObject parentObject) {
        this.parentObject = parentObject;
        if(parentObject != null) {
            if (parentObject instanceof Video) {
                this.parentObjectGuid = ((Video) parentObject).getVideoId();
                this.parentObjectType = UBObjectType.UBVideo;
            } else if (parentObject instanceof Person) {
                this.parentObjectGuid = ((Person) parentObject).getGuId();
                this.parentObjectType = UBObjectType.Person;
            } else if (parentObject instanceof UBActivity) {
                this.parentObjectGuid = ((UBActivity) parentObject).getGuId();
                this.parentObjectType = UBObjectType.Activity;
            }
        }
    }

    public Person getOwner() {
        return owner;
    }

    public void setOwner(Person owner) {
        this.owner = owner;
    }

    public UBObjectType getParentObjectType() {
        return parentObjectType;
    }

    @Override
    public String toString() {
        return "Activity{" +
                "guId='" + guId + '\'' +
                ", activityType=" + activityType +
                ", performedTime=" + performedTime +
                ", actionUrl='" + actionUrl + '\'' +
                ", isRead=" + isRead +
                ", owner=" + owner +
                ", parentObject=" + parentObject +
                ", parentObjectGuid='" + parentObjectGuid + '\'' +
                ", parentObjectType=" + parentObjectType +
                ", comment='" + comment + '\'' +
                '}';
    }

    /* ----------------------- Database Modification methods ----------------- */

    @Override
    protected Uri getContentURI() {
        return ActivityContentProvider.CONTENT_URI;
    }

    /**
     * Restores only the activity's own columns; owner, parentObject, parentObjectGuid and
     * parentObjectType are not read here and stay unset.
     */
    @Override
    protected void buildSubclassFromCursor(Cursor cursor, String alias) {
        guId = cursor.getString(getColumnIndex(cursor, alias, "activity_guid"));
        comment = cursor.getString(getColumnIndex(cursor, alias, "comment"));
        performedTime = dateFromLong(cursor.getLong(getColumnIndex(cursor, alias, "performed_time")));
        actionUrl = cursor.getString(getColumnIndex(cursor, alias, "action_url"));
        isRead = cursor.getInt(getColumnIndex(cursor, alias, "is_read"))==1;
        // activity_type holds the ordinal, so the value indexes straight into values(); an ordinal
        // past the end of the enum throws ArrayIndexOutOfBoundsException.
        activityType = UBActivityType.values()[cursor.getInt(getColumnIndex(cursor, alias, "activity_type"))];
    }

    /**
     * performedTime, activityType and owner are each dereferenced, so all three must be set; the
     * owner is linked by its database id, so it should be stored first.
     */
    @Override
    public void fillInContentValues(ContentValues contentValues) {
        contentValues.put("activity_guid", guId);
        contentValues.put("comment", comment);
        contentValues.put("performed_time", performedTime.getTime());
        contentValues.put("action_url", actionUrl);
        contentValues.put("is_read", isRead);
        contentValues.put("activity_type", activityType.ordinal());
        contentValues.put("owner_id", owner.getDatabaseId());
    }

    public JsonObject buildPostActivityJsonObject() {
        // A fresh Gson with DateSerializer registered, so performedTime is written in that
        // serializer's format.
        Gson gson = new GsonBuilder().
                registerTypeAdapter(Date.class, new DateSerializer()).create();
        // owner comes out here as a nested Person object and is overwritten below.
        JsonObject jsonObj = gson.toJsonTree(this).getAsJsonObject();
        jsonObj.remove("actionUrl");
        // Replaces the nested owner with its guId; addProperty overwrites an existing key of the
        // same name.
        jsonObj.addProperty("owner", owner.getGuId());
        jsonObj.addProperty("parentObject", parentObjectGuid);
        return jsonObj;
    }

    public ContentValues getContentValuesForParentMapping(){
        // Returns null unless both this activity and its parent have a database id of at least 0;
        // a parentObject of null throws NullPointerException here.
        if(this.getDatabaseId()<0 || this.getParentObject().getDatabaseId()<0){
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("activity_id", this.getDatabaseId());
        cv.put("parent_id", parentObject.getDatabaseId());
        // parent_type is the UBObjectType ordinal, so reordering that enum changes what stored
        // mappings mean.
        cv.put("parent_type", this.getParentObjectType().ordinal());
        return cv;
    }

}
