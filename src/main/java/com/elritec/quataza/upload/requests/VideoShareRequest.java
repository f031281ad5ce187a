/*
 * Holds the account, comment and payload objects for one video and turns them into JSON request
 * bodies for the server. Callers create payloads with newVideoUpload or newVideoShare, fill in
 * their fields, and then call prepareCreateVideoPayload or prepareShareRequestPayload. Each of
 * those wraps its array in the default request parameters from HttpHelper for accountId.
 * needsVideoShare reports whether a share payload was created, and removeUploadData clears the
 * create payload.
 */
package com.elritec.quataza.upload.requests;

import com.elritec.quataza.upload.Constants;
import com.elritec.quataza.upload.models.ShareRecipient;
import com.elritec.quataza.upload.models.VideoCreatePayLoad;
import com.elritec.quataza.upload.models.VideoSharePayload;
import com.quataza.app.network.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video Share request to prepare JSON payload.
 */
public class VideoShareRequest {

    public String accountId;
    /**
     * prepareCreateVideoPayload appends this comment to localCommentsJSON on each call, so two
     * calls add it twice.
     */
    public JSONObject commentJSON;
    public JSONArray localCommentsJSON;

    /**
     * Stays null until newVideoShare is called, and needsVideoShare reads that null as "no share
     * wanted".
     */
    private VideoSharePayload videoSharePayload;

    private VideoCreatePayLoad videoCreatePayLoad;

    public void removeUploadData() {
        videoCreatePayLoad = null;
    }

    @Override
    public String toString() {
        return "VideoShareRequest{" +
                "accountId='" + accountId + '\'' +
                ", commentJSON=" + commentJSON +
                ", videoSharePayload=" + videoSharePayload +
                ", videoCreatePayLoad=" + videoCreatePayLoad +
                '}';
    }

    public VideoSharePayload getVideoSharePayload() {
        return videoSharePayload;
    }

    public VideoCreatePayLoad getVideoCreatePayLoad() {
        return videoCreatePayLoad;
    }

    public VideoSharePayload newVideoShare() {
        videoSharePayload = new VideoSharePayload();
        return videoSharePayload;
    }

    public VideoCreatePayLoad newVideoUpload() {
        videoCreatePayLoad = new VideoCreatePayLoad();
        return videoCreatePayLoad;
    }

    public ShareRecipient newRecipient() {
        return new ShareRecipient();
    }



    /**
     * Prepares the payload for video sharing.
     *
     * @return Final JSON object to be posted to the server.
     * @throws JSONException
     */
    public JSONObject prepareShareRequestPayload() throws JSONException {

        String accountId = this.accountId;
        VideoSharePayload shareTo = getVideoSharePayload();

        JSONArray recipients = new JSONArray();

        // Needs newVideoShare to have been called first, since shareTo is read here without a null
        // check.
        for (ShareRecipient shareRecipient : shareTo.recipients) {
            JSONObject recipient = new JSONObject();
            // A recipient with an email containing "@" is sent by name and email. Any other
            // recipient is sent by account id only, so an email of "bob" gives just {"account_id":
            // ...}.
            if (shareRecipient.email != null && shareRecipient.email.contains("@")) {
                recipient.put("first_name", shareRecipient.firstName);
                recipient.put("last_name", shareRecipient.lastName);
                recipient.put("email", shareRecipient.email);
            } else {
                recipient.put("account_id", shareRecipient.accountId);
            }
            recipients.put(recipient);
        }

        JSONArray invites = new JSONArray();

        // All recipients go into one invite, so the invites array always holds exactly one entry.
        JSONObject invite = new JSONObject();
        invite.put("subject", shareTo.subject);
        invite.put("message", shareTo.message);
        invite.put("signature", shareTo.signature);
        invite.put("video_id", shareTo.videoGuId);
        invite.put("recipients", recipients);
        invites.put(invite);

        // The invites array is added on top of the default parameters built for this account.
        JSONObject finalObj = HttpHelper.getDefaultJSONReqParams(accountId);
        finalObj.put("invites", invites);


        return finalObj;
    }

    /**
     * Prepares the UploadObject to be uploaded to the server.
     *
     * @return Final JSON object that will be posted to the server.
     * @throws JSONException
     */
    public JSONObject prepareCreateVideoPayload() throws JSONException {

        JSONArray videos = new JSONArray();

        JSONObject videoRequest = new JSONObject();
        videoRequest.put("guId", videoCreatePayLoad.videoGuId);
        // The file name is the GUID plus ".mp4", so a GUID of "abc" gives "abc.mp4".
        videoRequest.put("filename", videoCreatePayLoad.videoGuId + ".mp4");
        videoRequest.put("video_name", videoCreatePayLoad.videoName);
        videoRequest.put("sport", videoCreatePayLoad.sport);
        videoRequest.put("bucket", Constants.BUCKET_NAME);
        videoRequest.put("video_created_time", videoCreatePayLoad.videoRecordingDateString);
        videoRequest.put("archived", false);
        videoRequest.put("product_type", "quataza_android");
        videoRequest.put("is_public", videoCreatePayLoad.isPublic);
        videoRequest.put("telestration", videoCreatePayLoad.hasTelestration);
        videoRequest.put("player_guId", videoCreatePayLoad.playerGuid);
        videoRequest.put("player_name", videoCreatePayLoad.playerName);
        videoRequest.put("player_email_id", videoCreatePayLoad.playerEmailId);
        videoRequest.put("skip_encoding", true);
        videoRequest.put("account_id", accountId);

        // A null comment list becomes an empty array, so "activities" is always present, even when
        // empty.
        if (localCommentsJSON == null) {
            localCommentsJSON = new JSONArray();
        }
        if (commentJSON != null) {
            localCommentsJSON.put(commentJSON);
        }

        //This will add entire array, if array was empty obviously nothing will be added
        videoRequest.put("activities", localCommentsJSON);

        videos.put(videoRequest);

        JSONObject finalObj = HttpHelper.getDefaultJSONReqParams(accountId);
        finalObj.put("videos", videos);

        return finalObj;
    }

    /**
     * True once newVideoShare has been called, even if no recipients were added.
     */
    public boolean needsVideoShare() {
        return getVideoSharePayload() != null;
    }
}
