/*
 * Imports one video: it creates a database record in IMPORTING state, transcodes the input into
 * that record's video file, then marks the record done or deletes it. startImport drives the flow.
 * A content URI is first copied to a temporary local file by CopyTask; then startProcess builds a
 * thumbnail and queues the transcode, whose TranscodingCallback methods finish the import. The
 * importer stays in the shared ImportQueue until it completes or fails. Lifecycle ImportEvents,
 * keyed by the video's database id, go out on one static bus, and analytics record the start,
 * success and failure.
 */
package com.quataza.app.importer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.analytics.SessionHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.MainThreadBus;
import com.quataza.app.utils.NotificationManager;
import com.quataza.app.utils.ThumbnailTask;
import com.quataza.app.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

public class FileImporter implements TranscodingCallback {

    private static final String TAG = FileImporter.class.getSimpleName();
    /**
     * Created up front; its paths give the transcode output, the thumbnail file and the place for
     * the temporary copy.
     */
    private final Video transcodedVideo = Video.createVideoForRecording();

    private Activity mActivity;
    private ImportQueue mQueue;
    private static Bus importCallbackBus;

    // one of the fields below will not be null, based on if input is file
    // or a content uri
    private Uri mInputFileUri;
    private String mInputFilePath;
    /**
     * Set true only after CopyTask writes the temporary copy, so only that copy is deleted at the
     * end, never a file passed to the path constructor.
     */
    private boolean mDeleteInputAfterProcessing;

    /**
     * Set in transcodingStarting; it is 0 before that, and 0 when reading the length throws.
     */
    private long mFileLength;
    private long importStartTime = 0;

    /**
     * Returns true when os.arch contains arm, aarch64 or x86; x86 also matches x86_64.
     */
    public static boolean isImportAvailable() {
        return System.getProperty("os.arch").contains("arm") ||
                System.getProperty("os.arch").contains("aarch64") ||
                System.getProperty("os.arch").contains("x86");
    }

    public static void showImportNotAvailableAlert(Activity activity, DialogInterface.OnClickListener closeClickListener) {
        String message = activity.getResources().getString(R.string.import_osarch_dialog_message);
        String positiveButton = activity.getResources().getString(R.string.import_osarch_dialog_okay);
        String title = activity.getResources().getString(R.string.import_osarch_dialog_title);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveButton, closeClickListener)
                .setTitle(title)
                .show();
    }

    /**
     * Created on first use and shared by all importers and subscribers.
     */
    public static Bus getImportCallbackBus() {
        if (importCallbackBus == null) {
            importCallbackBus = new MainThreadBus(new Bus());
        }
        return importCallbackBus;
    }

    public FileImporter(Activity activity, ImportQueue queue, Uri contentFilePath) {
        mActivity = activity;
        mQueue = queue;
        mInputFileUri = contentFilePath;
    }

    public FileImporter(Activity activity, ImportQueue queue, String actualFilePath) {
        mActivity = activity;
        mQueue = queue;
        mInputFilePath = actualFilePath;
    }

	private NotificationManager getNotificationManager() {
		return NotificationManager.getInstance();
	}

    public Context getContext() {
        return mActivity;
    }

    private void addToQueue() {
        mQueue.addToQueue(FileImporter.this);
    }

    private void removeFromQueue() {
        mQueue.removeFromQueue(FileImporter.this);
    }

    /**
     * Size in whole megabytes, truncated: 52,428,800 bytes gives 50, and anything under 1 MB gives
     * 0.
     */
    private void putFileSizeRangeParam(HashMap<String, String> params) {
        int fileSize = (int) (mFileLength / (1024 * 1024));
        params.put("File Size", FileUtils.getFileSizeRange(fileSize));
    }

    private void putAgeParam(HashMap<String, String> params) {
        params.put("Age",
                Utils.appAgeForTenure(QuatazaApplication.daysSinceInstall()));
    }

    /**
     * Elapsed whole seconds since transcodingStarting: 95,400 ms gives 95.
     */
    private void putTimeRangeParam(HashMap<String, String> params) {
        long timeDiff = System.currentTimeMillis() - importStartTime;
        params.put("Import Time",
                FileUtils.getTimeRange(timeDiff / 1000));
    }

    /**
     * Clears the IMPORTING status and saves the record, notifies, logs analytics, counts the video
     * for the session, deletes any temporary copy and posts the completed event. It leaves the
     * queue last, which may dismiss the progress dialog.
     */
    @Override
    public void transcodingCompleted() {
        if (transcodedVideo == null)
            return;

        transcodedVideo.setVideoStatus(Video.VideoStatus.NONE);
        VideoDAO.updateVideo(getContentResolver(), transcodedVideo);
        postSuccessNotification();

        HashMap<String, String> params = new HashMap<>();
        putFileSizeRangeParam(params);
        putAgeParam(params);
        putTimeRangeParam(params);
        Analytics.logEvent("VideoImportSucceeded", params);

        // increment session counter
        SessionHandler.getSharedInstance(mActivity).videosImportedOrRecorded(1);

        // delete the copy of original import
        if (mDeleteInputAfterProcessing)
            FileUtils.deleteFile(mInputFilePath);

        // post event
        getImportCallbackBus().post(ImportEvent.importCompletedEvent(getVideoDbId()));

        removeFromQueue();
    }

    /**
     * Deletes the video's files and database row, leaves the queue, logs analytics without a time
     * range, deletes any temporary copy, and posts a generic failure event that still carries the
     * deleted record's id.
     */
    @Override
    public void transcodingFailed() {
        if (transcodedVideo == null)
            return;

        Log.d(TAG, "Check: vk.log for more information.");
        Toast.makeText(mActivity, "File Import failed", Toast.LENGTH_LONG)
                .show();
        postFailureNotification();

        transcodedVideo.deleteVideoFiles();
        VideoDAO.deleteVideoById(getContentResolver(), getVideoDbId(), LoginUtils.getLoggedInPersonDBId());

        removeFromQueue();

        HashMap<String, String> params = new HashMap<>();
        putFileSizeRangeParam(params);
        putAgeParam(params);
        Analytics.logEvent("VideoImportFailed", params);

        // delete the copy of original import
        if (mDeleteInputAfterProcessing)
            FileUtils.deleteFile(mInputFilePath);

        // post event
        getImportCallbackBus().post(ImportEvent.importFailedEvent(getVideoDbId(),
                ImportEvent.FailureType.FAILURE_IMPORT_GENERIC));
    }

    @Override
    public void transcodingTaskPicked() { }

    public void transcodingStarting() {
        if (transcodedVideo == null)
            return;

        try {
            // For a content URI, this path is the temporary copy CopyTask made.
            mFileLength = (new File(mInputFilePath)).length();
        } catch (Exception e) {
            mFileLength = 0;
        }
        importStartTime = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<>();
        putFileSizeRangeParam(params);
        putAgeParam(params);
        Analytics.logEvent("VideoImportStarted", params);

        getImportCallbackBus().post(ImportEvent.importStartedEvent(getVideoDbId()));
    }

    private void postSuccessNotification() {
        Bitmap videoBitmap = transcodedVideo.getVideoThumbBitmap();
        getNotificationManager().postImportSuccessNotification(mActivity, videoBitmap, getVideoDbId());
    }

    private void postFailureNotification() {
        getNotificationManager().postImportFailureNotification(mActivity, getVideoDbId());
    }

    /**
     * Order matters. The record is persisted and its directory staged before any transcode writes
     * there, and the importer joins the queue before async work can remove it. A failed copy or a
     * null transcode task goes through transcodingFailed, so the record is deleted and the queue
     * released. Returns this.
     */
    public FileImporter startImport() {
        getStartedWithNewVideo();
        final String movieFile = transcodedVideo.getVideoFilePath();
        addToQueue();

        if (mInputFileUri != null) {
            // for non file uri import, create a local copy of file
            (new CopyTask() {
                @Override
                protected void onPostExecute(Boolean success) {
                    // onPostExecute runs on the main thread, after mInputFilePath already points
                    // at the copy.
                    if (!success || !startProcess(movieFile)) {
                        transcodingFailed();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (!startProcess(movieFile))
                transcodingFailed();
        }
        return this;
    }

    /**
     * The thumbnail runs on the thread pool, and when it finishes it calls transcodingStarting.
     * The transcode runs on the process-wide serial executor, one task at a time. Returns false
     * only when FileTransCodeUtils returns no task.
     */
    private boolean startProcess(String moviePath) {

        // create thumbnail
        new ThumbnailTask(mInputFilePath,
                transcodedVideo.getThumbnailFile().getAbsolutePath()) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                transcodingStarting();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AsyncTask<String, Integer, Integer> transcodeTask =
                FileTransCodeUtils.processFileTask(mActivity, mInputFilePath, moviePath, this);


        if (transcodeTask != null) {
            transcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            return true;
        }
        return false;
    }

    private void getStartedWithNewVideo() {
        transcodedVideo.setVideoStatus(Video.VideoStatus.IMPORTING);
        VideoDAO.persistToDatabase(getContentResolver(), transcodedVideo);
        // The transcode writes into the video's folder, which must exist before it starts.
        transcodedVideo.stageDirectory();
    }

    private Long getVideoDbId() {
        return transcodedVideo.getDatabaseId();
    }

    private ContentResolver getContentResolver() {
        return QuatazaApplication.getContext().getContentResolver();
    }

    /*---------------------------------------------------------*
     * File copier task
     *---------------------------------------------------------*/
    class CopyTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // save file to a local location
            try {
                InputStream inputStream = getContentResolver().openInputStream(mInputFileUri);
                // The copy sits beside the target video file, with the .import_temp suffix added
                // to its path.
                String processedFilePath = transcodedVideo.getVideoFilePath() + ".import_temp";
                FileUtils.duplicateFileLocally(inputStream, processedFilePath);

                // define file information to be used in import
                mInputFilePath = processedFilePath;
                mDeleteInputAfterProcessing = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
