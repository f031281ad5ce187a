/*
 * Copies videos from app storage into the shared Movies gallery through MediaStore, one after
 * another on a background thread. startExport stores the ids and context in fields, shows a
 * progress dialog, and starts an ExportTask that reads those fields. Each video's result code goes
 * through publishProgress to a toast, and the dialog is dismissed when the task ends. destroy
 * clears the context, so later toasts and dismissal are skipped.
 */
package com.quataza.app.utils;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.recorder.StreamMuxer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class VideoExporter {
    protected static final String TAG = VideoExporter.class.getSimpleName();

    /**
     * Created by presentProgressDialog and reset to null once dismissed.
     */
    private ProgressDialog exportProgressDialog;
    private Context context;
    /**
     * Read by the running ExportTask; a second startExport call before the task finishes replaces
     * it.
     */
    private HashSet<Long> videoIds;

    /**
     * Each ordinal is passed through publishProgress and turned back with values(), so the order
     * must stay as is.
     */
    enum EXPORT_ERROR_CODE {
        NONE,
        NO_FILE,
        CANT_EXPORT
    }

    public void startExport(Context context, long videoId) {
        HashSet<Long> videoIds= new HashSet<>();
        videoIds.add(videoId);
        startExport(context, videoIds);
    }

    /**
     * The dialog is created and shown on the calling thread before the background work starts.
     */
    public void startExport(Context context, HashSet<Long> videoIds) {
        this.videoIds= videoIds ;
        this.context= context;
        presentProgressDialog(context);

        // Process each video One by One.
        ExportTask exportTask= new ExportTask(){
            @Override
            protected void onPostExecute(Boolean result) {
                dismissProgressView();
            }
        };
        // The thread pool runs this task alongside other AsyncTasks instead of queuing it on the
        // serial default executor.
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void destroy() {
        context= null;
    }

    class ExportTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... aVoid) {
            boolean overallResult= true;

            for(long videoId : videoIds) {
                EXPORT_ERROR_CODE errorCode= doVideoExport(videoId);
                publishProgress(errorCode.ordinal());
                // A single failed export keeps the overall result false, and an empty id set
                // returns true.
                if(overallResult && errorCode == EXPORT_ERROR_CODE.NONE) {
                    overallResult= true;
                } else {
                    overallResult = false;
                }
            }

            return overallResult;
        }

        @Override
        protected void onProgressUpdate(Integer... errorCode) {
            super.onProgressUpdate(errorCode);

            // After destroy no toast is shown, but the export itself keeps running.
            if(context == null) {
                return;
            }

            switch (EXPORT_ERROR_CODE.values()[errorCode[0]]) {
                case NO_FILE:
                    Toast.makeText(context, "Couldn't Share Video, might need to be downloaded before export", Toast.LENGTH_SHORT).show();
                    break;

                case CANT_EXPORT:
                    Toast.makeText(context, "Couldn't Share Video!", Toast.LENGTH_SHORT).show();
                    break;

                case NONE:
                    Toast.makeText(context, "Video Exported to Gallery!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        private EXPORT_ERROR_CODE doVideoExport(final long videoIdDB) {
            ContentResolver resolver= QuatazaApplication.getContext().getContentResolver();
            Video video = VideoDAO.findMyVideoByDBId(resolver, videoIdDB, LoginUtils.getLoggedInPersonDBId());
            // A missing local file stops the export before any MediaStore or copy work.
            if (!video.doesVideoFileExist()) {
                return EXPORT_ERROR_CODE.NO_FILE;
            }

            String sourceVideoPath= video.getVideoFilePath();
            // Separate audio is merged into the video first; an IOException is only printed, and
            // the export goes on with the file as it stands.
            if(VideoUtils.hasSeparateAudioFile(sourceVideoPath)) {
                StreamMuxer mux= new StreamMuxer();
                try {
                    mux.mergeMuxer(video);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The name comes from the recording date's toString, so two videos whose dates print
            // the same map to one destination.
            String fileDisplayName= video.getRecordingDate().toString();
            String relativeDestinationPath= VideoUtils.VIDEOS_SHARED_DIRECTORY + fileDisplayName + ".mp4";
            final ContentValues values =  new ContentValues();
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.TITLE, fileDisplayName);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileDisplayName);
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.DATE_TAKEN, video.getRecordingDate().getTime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore refuses a written _data: it takes the folder, and
                // names the file from DISPLAY_NAME and the mime type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "Quataza");
            } else {
                values.put(MediaStore.Video.Media.DATA, relativeDestinationPath);
            }
            values.put(MediaStore.Video.Media.CATEGORY, "Sport");
            String albumName= "Quataza";
            values.put(MediaStore.Video.Media.BOOKMARK, albumName);
            Uri uri;

            uri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            Uri existingUri = null;
            // The MediaStore row is looked up only when a file already exists at the destination
            // path.
            File destinationFile = new File(relativeDestinationPath);
            if (destinationFile.exists()) {
                existingUri = getSharedVideoUri(fileDisplayName, relativeDestinationPath, albumName, uri);
            }

            // Inserts a new row and then copies the file; if the copy fails the inserted row is
            // deleted again.
            if(existingUri == null) {
                existingUri = resolver.insert(uri, values);
                if(FileUtils.duplicateFileLocally(sourceVideoPath, relativeDestinationPath) == false) {
                    /*
                     * Cleaning incomplete file ADDED.
                     */
                    resolver.delete(existingUri, null, null);
                    return EXPORT_ERROR_CODE.CANT_EXPORT;
                }
            }

            Log.d(TAG, "Saved...");
            // Asks the media scanner to index the row's URI so it shows in the gallery.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(existingUri);
            QuatazaApplication.getContext().sendBroadcast(mediaScanIntent);
            return EXPORT_ERROR_CODE.NONE;
        }
    }

    /**
     * Finds an earlier export by matching title, album bookmark and data path. It returns the
     * content URI with the row id appended, for example id 42 gives the base URI plus "/42", or
     * null when nothing matches or reading fails.
     */
    private Uri getSharedVideoUri(String videoDateStamp, String destinationPath, String album, Uri uri) {
        final String[] selectionArgs = new String[] { videoDateStamp, album, destinationPath };
        final String[]      columns = { BaseColumns._ID };
        final String    selection = MediaStore.Video.Media.TITLE     + " = ? and "
                + MediaStore.Video.Media.BOOKMARK      + " = ? and "
                + MediaStore.Video.Media.DATA   + " = ?";

        Cursor cursor = QuatazaApplication.getContext().getContentResolver().query(uri, columns, selection, selectionArgs, null);

        Uri result = null;
        if (cursor != null && cursor.getCount() > 0) {

            try {
                cursor.moveToFirst();
                long videoId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                cursor.close();

                Log.d(TAG, "Video ID is " + videoId);
                result = Uri.withAppendedPath(uri, String.valueOf(videoId));
            } catch (Exception ex) {
                Log.e(TAG, "Fetching the 'Already shared' video failed");
            }
        }
        return result;
    }

    /**
     * A new non-cancelable dialog is built only when none is showing.
     */
    private void presentProgressDialog(Context context) {
        if(exportProgressDialog == null || !exportProgressDialog.isShowing()) {
            exportProgressDialog = new ProgressDialog(context);
            exportProgressDialog.setMessage("Exporting video to gallery...");
            exportProgressDialog.setCancelable(false);
            exportProgressDialog.show();
        }
    }

    /**
     * Does nothing after destroy, leaving the dialog field as it is.
     */
    private void dismissProgressView() {
        if(context == null) {
            return;
        }
        if(exportProgressDialog != null && exportProgressDialog.isShowing()) {
            exportProgressDialog.dismiss();
            exportProgressDialog = null;
        }
    }
}
