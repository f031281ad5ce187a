/*
 * Pulls the logged-in person's videos from a REST endpoint page by page and writes them, their
 * owners, tagged persons and comments to the local database through DAOs, reporting progress as
 * events on one static bus. getVideos starts a background request for videos updated between the
 * last stored sync time and now. Each successful page is checked by ResponseStatusAnalyzer and
 * saved; if the page names a next page, that page is fetched on a new thread with the same date
 * window. After the last page, the window's end is stored in shared preferences as the next sync's
 * start, and a deletion pass runs. Separate methods fetch a single video by guId and push tag data
 * for one video without touching the sync state.
 */
package com.quataza.app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.CommentDAO;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.deserializer.VideoDeserializer;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.MainThreadBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosSyncManager {
    /**
     * Used as the log tag and also handed to BaseRestClient's JSON response handler for every
     * request made here.
     */
    protected static final String TAG = "VideosSyncManager";
    /**
     * Read when the instance is built and refreshed at each getVideos; it prefixes the sync-time
     * preference key and is set as the account id on every saved video.
     */
    private Long loggedInPersonDBId;
    private static VideosSyncManager sharedInstance;
    /**
     * Set when getVideos starts a sync and cleared only in syncFailed or syncCompleted; while it
     * is set, further getVideos calls return without doing anything.
     */
    private boolean isSyncInProgress = false;
    /**
     * Static, so every instance posts its start, more, completed, failed and share events to this
     * same bus.
     */
    private static MainThreadBus videoSyncBus = new MainThreadBus(new Bus());

    public static Bus getVideoSyncBus() {
        return videoSyncBus;
    }

    VideosSyncManager() {
        loggedInPersonDBId = LoginUtils.getLoggedInPersonDBId();
    }

    /**
     * Creates the instance on the first call and returns it until clearInstance drops it; the next
     * call then builds a fresh one that reads the logged-in person id again.
     */
    public static VideosSyncManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new VideosSyncManager();
        }
        return sharedInstance;
    }

    public static void clearInstance() {
        sharedInstance = null;
    }

    /**
     * Formats in GMT with a fixed offset suffix, so the stored epoch-zero date becomes "1970-01-01
     * 00:00:00 +0000" whatever the device time zone.
     */
    public static String convertToAbsoluteDateParam(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date) + " +0000";
    }

    /**
     * One key per person; for id 42 this is "42_video_sync_key", and a null id gives
     * "null_video_sync_key" through string concatenation.
     */
    private String videoSyncKey() {
        return loggedInPersonDBId + "_video_sync_key";
    }

    /**
     * With the key gone, getLastVideoSyncTime falls back to 0, so the next sync asks for
     * everything updated since the epoch.
     */
    public void clearVideoSyncTime() {
        Context context = QuatazaApplication.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("QuatazaPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(videoSyncKey());
        editor.apply();
    }

    private Date getLastVideoSyncTime() {
        Context context = QuatazaApplication.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("QuatazaPreferences",
                Context.MODE_PRIVATE);
        // A missing key yields 0, that is, the epoch, so a person's first sync covers their whole
        // history.
        Long syncTime = sharedPreferences.getLong(videoSyncKey(), 0L);
        Date syncDate = new Date();
        syncDate.setTime(syncTime);
        return syncDate;
    }

    public boolean isSyncInProgress() {
        return isSyncInProgress;
    }

    /**
     * Holds one page response; invoke must run before getNextPage or isSuccess, since only invoke
     * sets those fields.
     */
    private class ResponseStatusAnalyzer {

        private JSONObject videoResponse;
        private boolean success;
        private Integer nextPage;

        public ResponseStatusAnalyzer(JSONObject response) {
            videoResponse = response;
        }

        public Integer getNextPage() {
            return nextPage;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * Null response fails; a status that is present but not "ok" (any case) fails, while a
         * missing status does not; a missing next_page fails; a JSON null next_page succeeds with
         * nextPage null; an Integer is kept; any other type fails.
         */
        public ResponseStatusAnalyzer invoke() {
            nextPage = null;
            success = true;
            try {
                if (videoResponse == null) {
                    success = false;
                    return this;
                }

                if (videoResponse.has("status") && !videoResponse.getString("status").equalsIgnoreCase("ok")) {
                    success = false;
                }

                if (videoResponse.has("next_page")) {
                    Object nextPageObject = videoResponse.get("next_page");
                    // JSONObject.NULL prints as "null", so this branch catches a JSON null; it
                    // also matches the literal string "null".
                    if (String.valueOf(nextPageObject).equals("null")) {
                        Log.d(TAG, "Last Page for videos");
                    } else if (nextPageObject instanceof Integer) {
                        nextPage = (Integer) nextPageObject;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                Log.d(TAG, "Response: " + videoResponse);
                Log.e(TAG, "Response Parsing failed! " + e.getMessage());
                success = false;
            }
            return this;
        }

    }


    public void getVideos(final String accountId) {

        // The check and the flag set run on the caller's thread, so a second call made while a
        // sync is running is dropped instead of queued.
        if (isSyncInProgress) {
            return;
        }

        isSyncInProgress = true;
        // Refreshed here so the sync key and the account id put on saved videos follow whoever is
        // logged in now, even if this instance was built under an earlier login.
        loggedInPersonDBId = LoginUtils.getLoggedInPersonDBId();

        videoSyncBus.post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_START_EVENT));

        // Only the first page request runs on the serial executor; later pages run on plain
        // threads started from handleVideoPayload.
        new AsyncTask<Void, Long, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    getInitialVideosForTimeLine(accountId);
                } catch (JSONException e) {
                    Log.e(TAG, "Sync Videos call failed! " + e.getMessage());
                    e.printStackTrace();
                    syncFailed();
                }

                return null;
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    private void syncFailed() {
        // The flag is cleared before the event is posted, so a listener reacting to the failure
        // can start a new sync.
        isSyncInProgress = false;
        videoSyncBus.post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_FAILED_EVENT));
    }

    /**
     * toDate becomes the next sync's start: a window of epoch to 10:00 stores 10:00, and the
     * following sync asks for 10:00 to its own now; it is written after the completion event is
     * posted.
     */
    private void syncCompleted(Date toDate) {
        isSyncInProgress = false;
        videoSyncBus.post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_COMPLETED_EVENT));
        updateVideoSyncTime(toDate);
    }

    private void getInitialVideosForTimeLine(final String accountId) throws JSONException {
        // The window is fixed here, page 0, and carried unchanged through every later page, so all
        // pages cover the same range and the stored time matches it.
        final Date fromDate = getLastVideoSyncTime();
        final Date toDate = new Date();
        JSONObject params = getVideoTimeLineRequestParams(accountId, 0, fromDate, toDate);
        fetchVideoData(accountId, fromDate, toDate, params);
    }

    /**
     * Reuses the first page's dates, so only the page number changes between requests.
     */
    private void getMoreVideosForTimeLine(final String accountId, final int page, final Date fromDate, final Date toDate) throws JSONException {
        JSONObject params = getVideoTimeLineRequestParams(accountId, page, fromDate, toDate);
        fetchVideoData(accountId, fromDate, toDate, params);
    }

    private void fetchVideoData(final String accountId, final Date fromDate, final Date toDate, JSONObject params) {

        // On success the payload is handled on a new thread; on failure the sync ends through
        // syncFailed, which clears the in-progress flag.
        makeRestVideoCall(params, new ResponseHandler() {
            @Override
            public void callEnded(final boolean success, final JSONObject response, int statusCode) {
                if (success) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleVideoPayload(response, accountId, fromDate, toDate);
                        }
                    }).start();
                } else {
                    syncFailed();
                }
            }
        });


    }

    public interface VideoSyncCallback {
        void videoSyncSuccess(boolean success);
    }

    /**
     * Fetches one video by guId, outside the timeline sync: it neither checks nor changes
     * isSyncInProgress and never touches the stored sync time.
     */
    public void syncVideoForGuId(final String accountId, final String guId, final VideoSyncCallback videoSyncCallback) {

        JSONObject params = null;
        try {
            params = getVideoForGuidRequestParams(accountId, guId);
        } catch (JSONException e) {
            // trigger completion;
            if (null != videoSyncCallback) {
                videoSyncCallback.videoSyncSuccess(false);
            }
        }

        makeRestVideoCall(params, new ResponseHandler() {
            @Override
            public void callEnded(final boolean success, final JSONObject response, int statusCode) {

                // The share event and the callback fire on the parse thread once the video has
                // been written, so listeners can look it up.
                if (success) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // No ResponseStatusAnalyzer check here: any "videos" array in a
                            // response the client reports as successful is saved.
                            parseVideosFromResponse(response);

                            VideosSyncManager.getVideoSyncBus().post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SHARE_SYNC_EVENT));

                            if (null != videoSyncCallback) {
                                videoSyncCallback.videoSyncSuccess(success);
                            }
                        }
                    }).start();

                } else {
                    if (null != videoSyncCallback) {
                        videoSyncCallback.videoSyncSuccess(success);
                    }
                }
            }
        });

    }

    public static void syncLatestVideos() {
        // Does nothing when no user is logged in; otherwise getVideos starts a sync, or ignores
        // the call if one is running.
        if (QuatazaApplication.isUserLoggedIn()) {
            VideosSyncManager.getSharedInstance().getVideos(QuatazaApplication.getLoggedInUserAccountId());
        }
    }


    /**
     * Produces the default params plus template "base" and a videos array holding a single object
     * with the given guId.
     */
    private JSONObject getVideoForGuidRequestParams(String accountId, String guId) throws JSONException {

        JSONObject params = HttpHelper.getDefaultJSONReqParams(accountId);
        params.put("template", "base");

        JSONArray videosArray = new JSONArray();
        JSONObject videoParam = new JSONObject();
        videoParam.put("guId", guId);

        videosArray.put(videoParam);
        params.put("videos", videosArray);

        return params;
    }

    private void makeRestVideoCall(JSONObject params, ResponseHandler handler) {
        // Every request here uses an empty path string; only the params object tells a timeline
        // page apart from a single-video fetch.
        BaseRestClient.get(QuatazaApplication.getContext(),
                HttpHelper.getHttpClient(),
                "",
                params,
                BaseRestClient.getJsonResponseHandler(TAG, handler));
    }

    private void handleVideoPayload(JSONObject response, String accountId, Date fromDate, Date toDate) {

        // invoke returns the analyzer itself, so the page's status and next page are read right
        // after it runs.
        ResponseStatusAnalyzer responseStatusAnalyzer = new ResponseStatusAnalyzer(response).invoke();
        final Integer nextPage = responseStatusAnalyzer.getNextPage();
        boolean success = responseStatusAnalyzer.isSuccess();

        if (!success) {
            syncFailed();
            return;
        }

        // The page is saved before the next one is requested, so pages are stored in order and a
        // later failure leaves earlier pages in the database.
        parseVideosFromResponse(response);

        // A next_page of 0 counts as the last page, like null; next_page 3 requests page 3 with
        // the same dates, while 0 completes the sync.
        if (nextPage != null && nextPage != 0) {
            // Posted once per page that has a follower, so listeners can refresh while later pages
            // are still loading.
            videoSyncBus.post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.MORE_VIDEOS_SYNCED_EVENT));
            Log.d(TAG, "Next Page: " + nextPage);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        getMoreVideosForTimeLine(accountId, nextPage, fromDate, toDate);
                    } catch (JSONException e) {
                        Log.e(TAG, "More Videos call failed! " + e.getMessage());
                        e.printStackTrace();
                        syncFailed();
                    }

                }
            }).start();
        } else {
            // Completion is signalled before the deletion pass, which runs on its own thread with
            // the window's start date; a failure there is only logged and does not change the sync
            // state.
            syncCompleted(toDate);

            // Remove Deleted Videos from TimeLine
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VideosDeletionManager videosDeletionManager = new VideosDeletionManager();
                    try {
                        videosDeletionManager.removeDeletedVideosFromTimeLine(accountId, fromDate);
                    } catch (JSONException e) {
                        Log.e(TAG, "Deleted video removal failed " + e.getMessage());
                    }
                }
            }).start();

        }
    }

    /**
     * A missing "videos" key is logged and an empty array returns early; each element is converted
     * from org.json to Gson by reparsing its string, and a JSONException on one element skips only
     * that element.
     */
    private void parseVideosFromResponse(JSONObject getVideoRestCallResp) {

        JSONArray videoJsonAr = null;
        try {
            videoJsonAr = (JSONArray) getVideoRestCallResp.get("videos");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Get VideoList from Json Failed " + e.getMessage());
        }

        if (videoJsonAr == null || videoJsonAr.length() == 0) {
            return;
        }

        ContentResolver contentResolver = QuatazaApplication.getContext().getContentResolver();

        for (int i = 0; i < videoJsonAr.length(); i++) {
            try {
                JSONObject videoObj = videoJsonAr.getJSONObject(i);
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(videoObj.toString());
                saveVideoToDB(contentResolver, (JsonObject) jsonElement);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "Get Video Json Object Failed " + e.getMessage());
            }
        }

    }

    /**
     * The owner is stored first, then the tagged person, then the video, then its comments, so the
     * comment DAO receives a video that has already been written.
     */
    private Video saveVideoToDB(ContentResolver contentResolver, JsonObject videoJsonObject) {
        Video newVideo = VideoDeserializer.videoFromJSON(videoJsonObject);

        Person owner = newVideo.getVideoOwner();
        owner = updatePersonFromVideo(contentResolver, owner, true);
        newVideo.setVideoOwner(owner);

        Person taggedPlayer = newVideo.getTaggedPerson();

        boolean taggedPlayerIsOwner = false;

        // A tagged person with the owner's account id, compared case-insensitively, reuses the
        // owner's stored record instead of being written a second time.
        if (taggedPlayer != null && owner != null && owner.getAccountId().equalsIgnoreCase(taggedPlayer.getAccountId()))
            taggedPlayerIsOwner = true;

        if (!taggedPlayerIsOwner) {
            // A missing tagged person, or one without a guId, is replaced by the unknown-person
            // object before it is stored.
            taggedPlayer = (taggedPlayer == null || taggedPlayer.getGuId() == null) ? Person.getUnknownPersonObj() : taggedPlayer;
            taggedPlayer = updatePersonFromVideo(contentResolver, taggedPlayer, false);
            newVideo.setTaggedPerson(taggedPlayer);
        } else {
            newVideo.setTaggedPerson(owner);
        }

        // Every saved video is attributed to the logged-in person's database id, whoever owns it.
        newVideo.setVideoAccountId(loggedInPersonDBId);
        Long videoDBId = VideoDAO.findVideoByGId(contentResolver, newVideo.getVideoId());

        if (videoDBId == null) {
            // A video not yet stored starts with status NONE.
            newVideo.setVideoStatus(Video.VideoStatus.NONE);
            VideoDAO.persistToDatabase(contentResolver, newVideo);
        } else {
            Video dbVideo = VideoDAO.findVideoByDBId(contentResolver, videoDBId, true, true);
            // For a video already stored, its local status is carried over, so the payload never
            // overwrites it.
            newVideo.setVideoStatus(dbVideo.getVideoStatus());
            newVideo.updateInDatabase(contentResolver, dbVideo);
        }

        handleVideoComments(contentResolver, videoJsonObject, newVideo);

        return newVideo;
    }


    private void handleVideoComments(ContentResolver contentResolver, JsonObject videoJsonObject, Video newVideo) {

        // Comments and deleted comments sit in separate try blocks, so a non-array value under one
        // key does not skip the other. A missing key leaves that part as it is.
        try {
            JsonArray commentsArray = videoJsonObject.getAsJsonArray("comments");
            if (commentsArray != null) {
                CommentDAO.saveCommentsForVideo(contentResolver,
                        CommentSyncManager.convertToComments(commentsArray, newVideo), newVideo);
            }
        } catch (ClassCastException e) {
        }

        try {
            JsonArray deletedComments = videoJsonObject.getAsJsonArray("deleted_comments");

            if (deletedComments != null) {
                for (JsonElement jsonElement : deletedComments) {
                    String commentGuId = jsonElement.getAsString();
                    Boolean deleteStatus = CommentDAO.deleteActivityByGuId(contentResolver, commentGuId);
                    Log.d(TAG, "Delete: " + commentGuId + " Success: " + deleteStatus);
                }
            }
        } catch (ClassCastException e) {
        }
    }

    /**
     * Looks up by account id first and falls back to guId; a match is merged and updated,
     * otherwise the payload person is inserted. A null person returns null and writes nothing.
     */
    private Person updatePersonFromVideo(ContentResolver contentResolver, Person person, boolean isVideoOwner) {

        if (person == null)
            return null;

        Person dbPerson = null;
        String accountId = person.getAccountId();
        if (accountId != null) {
            dbPerson = PersonDAO.findPersonByAccountId(contentResolver, accountId);
        }

        if (dbPerson == null && person.getGuId() != null) {
            dbPerson = PersonDAO.findPersonByGuId(contentResolver, person.getGuId());
        }

        if (dbPerson != null) {
            dbPerson = isVideoOwner ? mergeOwnerWithDB(person, dbPerson) : mergeAthleteWithDB(person, dbPerson);
            return (Person) dbPerson.updateInDatabase(contentResolver);
        } else {
            return (Person) person.persistToDatabase(contentResolver);
        }

    }

    /**
     * Owners take eight fields from the payload, including elite, featured and email, which the
     * athlete merge leaves alone; null payload values overwrite stored ones as well.
     */
    private Person mergeOwnerWithDB(Person newPerson, Person dbPerson) {
        dbPerson.setFirstName(newPerson.getFirstName());
        dbPerson.setLastName(newPerson.getLastName());
        dbPerson.setAccountId(newPerson.getAccountId());
        dbPerson.setProfilePicUrl(newPerson.getProfilePicUrl());
        dbPerson.setIsElite(newPerson.isElite());
        dbPerson.setUserType(newPerson.getUserType());
        dbPerson.setIsFeatured(newPerson.isFeatured());
        dbPerson.setEmailId(newPerson.getEmailId());

        updatePersonGuid(newPerson, dbPerson);

        return dbPerson;
    }

    private void updatePersonGuid(Person newPerson, Person dbPerson) {
        // Runs after the merge has already copied the payload's account id: with account "A1", a
        // stored guId "A1" is kept, while a stored "G7" is replaced by the payload's guId, even a
        // null one.
        if (dbPerson.getAccountId() != null && dbPerson.getAccountId().equals(dbPerson.getGuId())) {
            // keep a guId that mirrors the account id
        } else {
            dbPerson.setGuId(newPerson.getGuId());
        }
    }

    /**
     * Tagged persons take only name, account id, picture and user type; the stored elite, featured
     * and email values are kept.
     */
    private Person mergeAthleteWithDB(Person newPerson, Person dbPerson) {
        dbPerson.setFirstName(newPerson.getFirstName());
        dbPerson.setLastName(newPerson.getLastName());
        dbPerson.setAccountId(newPerson.getAccountId());
        dbPerson.setProfilePicUrl(newPerson.getProfilePicUrl());
        dbPerson.setUserType(newPerson.getUserType());

        updatePersonGuid(newPerson, dbPerson);

        return dbPerson;
    }

    /**
     * Page size is fixed at 20, sent as a string, while the page is a number starting at 0; both
     * dates go through convertToAbsoluteDateParam.
     */
    private JSONObject getVideoTimeLineRequestParams(String accountId, int page, Date fromDate, Date toDate) throws JSONException {
        JSONObject params = HttpHelper.getDefaultJSONReqParams(accountId);
        params.put("template", "base");
        params.put("updated_after", convertToAbsoluteDateParam(fromDate));
        params.put("updated_before", convertToAbsoluteDateParam(toDate));
        params.put("limit", "20");
        params.put("page", page);
        params.put("videos", "");
        return params;
    }

    private void updateVideoSyncTime(Date videoSyncTime) {
        Context context = QuatazaApplication.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("QuatazaPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The window end is stored as epoch milliseconds, the form getLastVideoSyncTime reads
        // back; apply writes it asynchronously.
        editor.putLong(videoSyncKey(), videoSyncTime.getTime());
        editor.apply();
    }


    /**
     * Sends one video's tag and player data in a put request; it returns quietly on a null context
     * or a JSON error, and the result is only logged.
     */
    public static void updateVideoCloudTagData(Context context, Video video, Person player) {

        if (context == null) {
            return;
        }

        JSONArray videosArray = new JSONArray();
        JSONObject params = null;
        JSONObject videoParam = null;
        try {
            // The inner video object starts from the default params too, then gains the guId; the
            // outer params get their own default fields plus the videos array.
            videoParam = HttpHelper.getDefaultJSONReqParams(LoginUtils.getLoggedInAccountId());
            videoParam.put("guId", video.getVideoId());

            if (video != null && video.getVideoTag() != null) {
                // The tag is sent as video_name and the subtag as sport, and only when the video
                // has a tag.
                videoParam.put("video_name", video.getVideoTag().getTag());
                videoParam.put("sport", video.getVideoTag().getSubTag());
            }

            if (player != null) {
                // Each player field is added only when non-null, so a missing email, name or guId
                // is left out of the request.
                if (player.getEmailId() != null) {
                    videoParam.put("player_email_id", player.getEmailId());
                }

                if (player.getName() != null) {
                    videoParam.put("player_name", player.getName());
                }

                if (player.getGuId() != null) {
                    videoParam.put("player_guId", player.getGuId());
                }
            }
            videosArray.put(videoParam);


            params = HttpHelper.getDefaultJSONReqParams(LoginUtils.getLoggedInAccountId());
            params.put("videos", videosArray);

        } catch (JSONException e) {
            return;
        }

        BaseRestClient.put(context,
                HttpHelper.getHttpClient(),
                "",
                params,
                BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {
                    @Override
                    public void callEnded(boolean success, JSONObject response, int statusCode) {
                        if (success) {
                            Log.d(TAG, "success");
                        } else {
                            Log.d(TAG, "response=" + response + " scode=" + statusCode);
                        }
                    }
                }));
    }

}
