/*
 * Models a user account that lives both in a local content-provider table and in backend JSON.
 * Rows are read column by column in buildSubclassFromCursor and written back by
 * fillInContentValues, so each column name must match in both methods. updateInDatabase looks the
 * guId up first to choose between update and insert, and keeps a locally stored auth token when
 * the incoming copy has none. buildNewAccountJSONObject serializes the same fields through Gson
 * for account creation, minus the elite and featured flags.
 */
package com.quataza.app.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.database.DatabaseObject;
import com.quataza.app.utils.Utils;

import java.util.Date;

public class Person extends DatabaseObject {

    /**
     * Stored in the user_type column by constant name and read back with valueOf, so renaming a
     * constant breaks existing rows; Gson writes it under the key "type".
     */
    public enum USER_TYPE{ATHLETE, COACH};

    /**
     * The unique account identifier used by the backend.
     */
    private String accountId;

    /**
     * The unique GUID of this person.
     */
    private String guId;

    /**
     * The auth token of this account.
     */
    private String authToken;

    /**
     * The first name (given name) of account holder.
     */
    private String firstName;

    /**
     * The last name (surname) of account holder.
     */
    private String lastName;

    /**
     * The user type of this user.
     */
    @SerializedName("type")
    private USER_TYPE userType = USER_TYPE.ATHLETE;

    /**
     * The email ID of the account holder.
     */
    private String emailId;

    /**
     * Is the user marked as an elite athlete?
     */
    @SerializedName("elite")
    private Boolean isElite = false;

    /**
     * Is the user marked as featured athlete?
     */
    @SerializedName("featured")
    private Boolean isFeatured = false;

    /**
     * This is the URL of the image to be used as profile picture.
     */
    @SerializedName("picture")
    private String profilePicUrl;

    /**
     * This is the google+ userID if the user signed-up using google.
     */
    private String googlePlusUserId;

    /**
     * The date the user joined.
     */
    private Date joiningDate;

    /**
     * The sports this person participates in.
     */
    @SerializedName("sports")
    private String sports;



    /**
     * One shared Gson with default settings, used only by buildNewAccountJSONObject; Date fields
     * get Gson's default format here, unlike UBActivity's JSON, which registers DateSerializer.
     */
    private static Gson gson = new Gson();

    /*
     * Returns a Person object representing the Unknown athlete.
     */
    public static Person getUnknownPersonObj() {
        // Builds an unsaved placeholder with the fixed guId UNKNOWN_ATHLETE; each call returns a
        // new instance, so reference comparison between two results never matches.
        Person unknownPerson = new Person();
        unknownPerson.setUserType(USER_TYPE.ATHLETE);
        unknownPerson.setFirstName("Unknown");
        unknownPerson.setGuId("UNKNOWN_ATHLETE");
        return unknownPerson;
    }


    @Override
    public DatabaseObject updateInDatabase(ContentResolver resolver) {
        // A null guId skips the lookup, so such a person is always inserted as a new row.
        Person storedPerson = null;
        if(guId != null){
            storedPerson = PersonDAO.findPersonByGuId(resolver, guId);
        }
        if( storedPerson != null ) {
            // fillInContentValues writes auth_token even when it is null, so without this copy an
            // update from a token-less object would clear the stored token.
            if(this.authToken == null && storedPerson.authToken != null){
                this.authToken = storedPerson.authToken;
            }
            // A match on guId takes the update path; with no match, persistToDatabase inserts
            // instead.
            return super.updateInDatabase(resolver);
        }else{
            return super.persistToDatabase(resolver);
        }
    }

    public JsonObject buildNewAccountJSONObject(){
        // toJsonTree walks every non-transient field, authToken included; with default Gson
        // settings, null fields are left out.
        JsonObject obj = gson.toJsonTree(this).getAsJsonObject();
        // Removal must use the serialized names from @SerializedName, not the Java field names
        // isElite and isFeatured.
        obj.remove("elite"); //Don't send 'elite' and 'featured'
        obj.remove("featured");
        return obj;
    }

    @Override
    protected Uri getContentURI() {
        return PersonDAO.getContentURI();
    }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getGuId() { return guId; }
    public void setGuId(String guId) { this.guId = guId; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmailId() { return emailId; }
    public void setEmailId(String emailId) { this.emailId = emailId; }
    public String getProfilePicUrl() { return profilePicUrl; }
    public void setProfilePicUrl(String profilePicUrl) { this.profilePicUrl = profilePicUrl; }
    public USER_TYPE getUserType() { return userType; }
    public void setUserType(USER_TYPE userType) { this.userType = userType; }
    public Boolean isElite() { return isElite; }
    public void setIsElite(Boolean isElite) { this.isElite = isElite; }
    public Boolean isFeatured() { return isFeatured; }
    public void setIsFeatured(Boolean isFeatured) { this.isFeatured = isFeatured; }
    public Date getJoiningDate() { return joiningDate; }
    /**
     * Private; apart from buildSubclassFromCursor, only Gson's field reflection can set it.
     */
    private void setJoiningDate(Date toDate) { this.joiningDate = toDate; }
    public String getName(){ return Utils.getName(firstName, lastName); }
    public void setAuthToken(String authToken){
        this.authToken = authToken;
    }
    public String getAuthToken(){return authToken;}

    /**
     * Each column is looked up through the given alias, and names must match those in
     * fillInContentValues, e.g. sport and email rather than the field names.
     */
    @Override
    protected void buildSubclassFromCursor(Cursor c, String alias) {
        setAccountId(c.getString(getColumnIndex(c, alias, "account_id")));
        setGuId(c.getString(getColumnIndex(c, alias, "g_id")));
        setEmailId(c.getString(getColumnIndex(c, alias, "email")));
        setFirstName(c.getString(getColumnIndex(c, alias, "first_name")));
        setLastName(c.getString(getColumnIndex(c, alias, "last_name")));
        // A flag counts as true only for a stored 1; any other integer reads as false.
        setIsElite(c.getInt(getColumnIndex(c, alias, "is_elite"))==1);
        setIsFeatured(c.getInt(getColumnIndex(c, alias, "is_featured"))==1);
        setProfilePicUrl(c.getString(getColumnIndex(c, alias, "profile_pic_url")));
        setSports(c.getString(getColumnIndex(c, alias, "sport")));
        setAuthToken(c.getString(getColumnIndex(c, alias, "auth_token")));

        // A stored 0 means no date, so it becomes null instead of a Date at time 0.
        long jDate = c.getLong(getColumnIndex(c, alias, "joining_date"));
        if(jDate == 0){
            setJoiningDate(null);
        }
        else{
            setJoiningDate(dateFromLong(jDate));
        }

        // A null column leaves userType at its current value, ATHLETE on a fresh object; a name
        // that matches no constant makes valueOf throw IllegalArgumentException.
        String userType = c.getString(getColumnIndex(c, alias, "user_type"));
        if(userType != null){
            setUserType(USER_TYPE.valueOf(userType));
        }

    }

    /**
     * Writes every field except googlePlusUserId, which is neither stored nor read from a row.
     */
    @Override
    public void fillInContentValues(ContentValues contentValues) {
        contentValues.put("account_id", getAccountId());
        contentValues.put("g_id", getGuId());
        contentValues.put("first_name", getFirstName());
        contentValues.put("last_name", getLastName());
        contentValues.put("email", getEmailId());
        contentValues.put("sport", getSports());

        contentValues.put("auth_token", getAuthToken());
        contentValues.put("is_elite", isElite());
        contentValues.put("is_featured", isFeatured());
        // Stored by constant name to match the valueOf read in buildSubclassFromCursor.
        contentValues.put("user_type", getUserType().toString());
        // joining_date and profile_pic_url are put only when set, so an update with either one
        // null leaves the stored value as it was instead of clearing it.
        if(this.joiningDate != null) {
            contentValues.put("joining_date", this.joiningDate.getTime());
        }
        if(getProfilePicUrl() != null){
            contentValues.put("profile_pic_url", getProfilePicUrl());
        }
    }

    /**
     * Leaves out authToken, joiningDate and sports.
     */
    @Override
    public String toString() {
        return "Person{" +
                "accountId='" + accountId + '\'' +
                ", guId='" + guId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", userType=" + userType +
                ", emailId='" + emailId + '\'' +
                ", isElite=" + isElite +
                ", isFeatured=" + isFeatured +
                ", profilePicUrl='" + profilePicUrl + '\'' +
                ", googlePlusUserId='" + googlePlusUserId + '\'' +
                '}';
    }

    public String getSports() {
        return sports;
    }

    /**
     * Private; sports is filled from the sport column or by Gson from the "sports" key.
     */
    private void setSports(String sports) {
        this.sports = sports;
    }
}
