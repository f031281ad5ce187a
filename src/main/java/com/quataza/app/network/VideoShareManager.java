/*
 * Saves a pending video share request as JSON in a video.share file inside the video's directory,
 * and starts or retries that share. uploadOrShare picks the path: for a video already on the
 * cloud, any pending comment is first posted through ActivitySyncManager and the video is then
 * shared through UploadEngine. A local video is uploaded instead, after a background merge of its
 * separate audio track when it has one. As parts of the request complete, the remove methods
 * rewrite or delete the cached file, so retryVideoShare resends only what is left.
 * getSharedManager hands out one lazily created instance built on the application context.
 */
package com.quataza.app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.recorder.StreamMuxer;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.VideoUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class VideoShareManager {

    private Context context;
    private static VideoShareManager sharedManager = null;
    private final static String TAG = "com.quataza.app.network.VideoShareManager";
    private static boolean VERBOSE = false;

    VideoShareManager(Context context) {
        this.context = context;
    }

    public static VideoShareManager getSharedManager() {
        // Creates the instance on the first call with the application context; later calls return
        // the same object.
        if(sharedManager == null){
            sharedManager = new VideoShareManager(QuatazaApplication.getContext());
        }
        return sharedManager;
    }

    public static String contactPreferenceStore() {
        // Store names are prefixed with the logged-in person's database id, so each login keeps
        // its own contact lists.
        return LoginUtils.getLoggedInPersonDBId()+"_QuatazaPrefShareContacts";
    }

    public static String contactHiddenPreferenceStore() {
        return LoginUtils.getLoggedInPersonDBId()+"_QuatazaPrefShareContactsHidden";
    }

    public void setVideoStatus(Video video, Video.VideoStatus videoStatus) {
        if (video != null) {
            video.setVideoStatus(videoStatus);
            VideoDAO.updateVideo(context.getContentResolver(), video);
        }
    }

    private String getShareFile(Video videoToShare) {
        String directory = videoToShare.getDirectory();
        // The cache path is derived from the video's directory, so each video has at most one
        // cached request.
        return  directory + File.separator + "video.share";
    }

    /**
     * Returns false only when the cache file cannot be read or parsed. A missing file returns true
     * without sending anything. Whatever the cache still holds is passed to uploadOrShare.
     */
    public boolean retryVideoShare(Long videoId) {

        try {
            Video video = getVideo(videoId);
            VideoShareRequest request = getCachedVideoShareInfo(video);
            if(request != null) {
                uploadOrShare(context, request, video);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,"Failed to read the share info");
            return false;
        }
        return true;
    }

    /**
     * Overwrites the video's cache file with the Gson JSON of the request; a null request writes
     * nothing. A write error is logged and not rethrown, so callers cannot tell the write failed.
     */
    public void cacheShareReq(VideoShareRequest shareRequest, Long dbId) {

        Video video = getVideo(dbId);
        if (shareRequest == null) return;
        try {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(shareRequest);
            String videoShareFilename = getShareFile(video);
            FileWriter writer = new FileWriter(videoShareFilename);
            writer.write(element.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Error writing the share data!");
        }
        if( VERBOSE) {
            // In verbose mode the file is read back to log what was written.
            try {
                if (getCachedVideoShareInfo(video) != null) {
                    Log.i(TAG, getCachedVideoShareInfo(video).toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeCachedShareReq(Long dbId) {

        Video video = getVideo(dbId);
        String shareFilename = getShareFile(video);
        if( VERBOSE) Log.i(TAG, "Deleting Share!: " + FileUtils.readFile(shareFilename));
        // Deletes the whole cache file once nothing remains to resend.
        FileUtils.deleteFile(shareFilename);
    }

    /** Removing the comment info from a cached share request indicates the comment was uploaded as separate request. */
    public void removeCommentFromCachedShareReq(Long dbId) {
        Video video = getVideo(dbId);
        String shareFilename = getShareFile(video);
        if( VERBOSE) Log.i(TAG, "Deleting Comment!: " + FileUtils.readFile(shareFilename));
        try {
            VideoShareRequest shareRequest = getCachedVideoShareInfo(video);
            if (shareRequest != null) {
                // Re-caching the request without commentJSON keeps a retry from posting the same
                // comment twice.
                shareRequest.commentJSON = null;
                cacheShareReq(shareRequest, dbId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Removing video info from a cached share request indicates that the video was already upload to the cloud. */
    public void removeUploadFromCachedShareReq(Long dbId) {
        Video video = getVideo(dbId);
        String shareFilename = getShareFile(video);
        if( VERBOSE) Log.i(TAG, "Deleting Upload!: " + FileUtils.readFile(shareFilename));
        try {
            VideoShareRequest shareRequest = getCachedVideoShareInfo(video);
            // When a payload is present, the comment and upload data are stripped and the rest is
            // kept for the share step. When there is no payload, or no cache at all, the file is
            // deleted.
            if(shareRequest != null && shareRequest.getVideoSharePayload() != null) {
                shareRequest.commentJSON = null;
                shareRequest.removeUploadData();
                cacheShareReq(shareRequest, dbId);
            }
            else {
                FileUtils.deleteFile(shareFilename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Video getVideo(Long dbId) {
        final ContentResolver resolver = context.getContentResolver();
        return VideoDAO.findMyVideoByDBId(resolver, dbId, LoginUtils.getLoggedInPersonDBId());
    }

    /**
     * Returns null when no cache file exists. Malformed JSON deletes the file and is rethrown as
     * IOException, so a corrupt cache is read only once. The reader is closed in every case.
     */
    private VideoShareRequest getCachedVideoShareInfo(Video videoToShare) throws IOException {
        String videoShareFilename = getShareFile(videoToShare);
        final File videoShareFile = new File(videoShareFilename);
        if (!videoShareFile.exists()) {
            return null;
        }
        if( VERBOSE) Log.i(TAG, "Share data: " + FileUtils.readFile(videoShareFilename));
        JsonParser parser = new JsonParser();
        FileReader reader = new FileReader(videoShareFile);
        try {
            JsonElement shareJson = parser.parse(new JsonReader(reader));
            return new Gson().fromJson(shareJson,VideoShareRequest.class);
        } catch (JsonSyntaxException e) {
            FileUtils.deleteFile(videoShareFilename);
            Log.e(TAG, "Share data can't be read!");
            throw new IOException("Input Data not readable");
        } finally {
            reader.close();
        }
    }

    public void uploadOrShare(Context context, final VideoShareRequest shareRequest, final Video shareVideo) {
        final UploadEngine uploadEngine = UploadEngine.getSharedUploadEngine();
        // A cloud video needs no upload, only the share call.
        if(shareVideo.isOnCloud()) {
            JSONObject commentJSON = shareRequest.commentJSON;
            if (commentJSON!= null) {
                //if there is a comment it must be sent before we attempt to share
                ActivitySyncManager.postActivity(commentJSON, new ResponseHandler() {
                    @Override
                    public void callEnded(boolean success, JSONObject response, int responseCode) {
                        if(success){
                            //successful comment sync, nil it out and cache before 
                            // attempting share
                            shareRequest.commentJSON = null;
                            // The request is re-cached without the comment before sharing, so if
                            // the share then fails, a retry sends only the share.
                            cacheShareReq(shareRequest, shareVideo.getDatabaseId());
                            uploadEngine.shareVideo(context,shareRequest);
                        }
                        else{
                            //unsuccessful comment, notify user and update share video status
                            Toast.makeText(context, "Sharing Failed.", Toast.LENGTH_SHORT).show();
                            // When the comment fails, no share is attempted and the video is
                            // marked UPLOAD_FAILED; the cache still holds the comment for a later
                            // retry.
                            setVideoStatus(shareVideo, Video.VideoStatus.UPLOAD_FAILED);
                        }
                    }
                });
            }
            else{
                uploadEngine.shareVideo(context,shareRequest);
            }
        } else {
            // Merging the separate audio into the video runs on a new thread, off the caller's
            // thread. The upload starts only after the merge returns.
            if (VideoUtils.hasSeparateAudioFile(shareVideo.getVideoFilePath())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mergeAndShare(shareVideo, uploadEngine, shareRequest);
                    }
                }).start();
            } else {
                // Uploads use the application context rather than the context argument.
                uploadEngine.uploadVideo(QuatazaApplication.getContext(), shareRequest);
            }
        }
    }
    
    /**
     * Runs on the worker thread started by uploadOrShare. A merge IOException is logged and the
     * upload still starts afterwards.
     */
    private void mergeAndShare(Video video, UploadEngine uploadEngine, VideoShareRequest shareRequest){
        StreamMuxer muxer = new StreamMuxer();
        try {
            muxer.mergeMuxer(video);
            Log.i(TAG,"Done Merge!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG,"Ready to upload...");
        uploadEngine.uploadVideo(QuatazaApplication.getContext(), shareRequest);
        Log.i(TAG, "Swoosh!");
    }
}
