/*
 * Downloads one video over HTTP in the background into a temp file beside the target path, and
 * renames it into place on success. Each stage is reported as a DownloadEvent on the shared bus.
 * onPreExecute and onPostExecute notify the manager's handler so it can track running slots. A
 * static byte total across downloads feeds a free-disk check before any data is written.
 * doInBackground records the failure reason in a field that onPostExecute reads. Cancellation ends
 * the copy loop and takes the onCancelled path, which posts its own event and skips the handler.
 */
package com.quataza.app.downloads;

import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class DownloadVideoTask extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = DownloadVideoTask.class.getName();
    /**
     * Bytes read per loop pass, so progress can be noticed at most once per read.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Target number of progress events over one download, not counting the start event.
     */
    private static final int PROGRESS_UPDATE_COUNT = 200;
    private static final int MIN_REQUIRED_FREE_SPACE_IN_MEGA_BYTES = 200;

    /**
     * Sum of content lengths shared by every task. A length is added once a 200 response arrives
     * and subtracted in onPostExecute or onCancelled, so the disk check also counts space that
     * other running downloads still need.
     */
    private static long currentDownloadSpaceRequirements = 0;
    private final Bus downloadBus;
    private String videoUrlPath;
    private String videoFilePath;
    private long videoDbId;
    private DownloadQueueEventHandler downloadQueueEventHandler;
    /**
     * Server-reported length. doInBackground sets it, and the event posts and the space
     * bookkeeping read it.
     */
    int contentLength;
    /**
     * Starts as GENERIC, so a false return without a specific cause reports GENERIC. Such returns
     * include a mkdirs failure, other IOExceptions and a failed rename.
     */
    DownloadEvent.FailureType failureType = DownloadEvent.FailureType.FAILURE_DOWNLOAD_GENERIC;


    DownloadVideoTask(Bus downloadBus, long videoDbId, String videoUrlPath, String videoFilePath) {
        this.downloadBus = downloadBus;
        this.videoUrlPath = videoUrlPath;
        this.videoFilePath = videoFilePath;
        this.videoDbId = videoDbId;
    }

    /**
     * Two tasks are equal when id, file path and URL all match. The manager's queue lookups rely
     * on this, and hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadVideoTask)) return false;

        DownloadVideoTask that = (DownloadVideoTask) o;

        if (videoDbId != that.videoDbId) return false;
        if (!videoFilePath.equals(that.videoFilePath)) return false;
        return videoUrlPath.equals(that.videoUrlPath);

    }

    @Override
    public int hashCode() {
        int result = videoUrlPath.hashCode();
        result = 31 * result + videoFilePath.hashCode();
        result = 31 * result + (int) (videoDbId ^ (videoDbId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "DownLoadVideoTask{" +
                "videoUrlPath='" + videoUrlPath + '\'' +
                ", videoFilePath='" + videoFilePath + '\'' +
                ", videoDbId=" + videoDbId +
                '}';
    }

    public void setDownloadQueueEventHandler(DownloadQueueEventHandler downloadQueueEventHandler) {
        this.downloadQueueEventHandler = downloadQueueEventHandler;
    }

    @Override
    protected void onPreExecute() {
        if (downloadQueueEventHandler != null)
            downloadQueueEventHandler.downloadStarted();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Data is written under the path plus "temp" and renamed at the end, so a partial download
        // never sits at the target path.
        String filePathTemp = videoFilePath + "temp";

        // delete old temp file if any and delete the target video file as well

        FileUtils.deleteFile(filePathTemp);
        // The old target is removed up front, so a failed run leaves no stale video there.
        FileUtils.deleteFile(videoFilePath);

        // create the temp file
        final File file = new File(filePathTemp);

        // check if the parent file exist if not create it first
        if (!file.getParentFile().exists())
            if (!file.getParentFile().mkdirs())
                return false;

        try {
            URL url = new URL(videoUrlPath);
            HttpURLConnection httpConnection = (HttpURLConnection) url
                    .openConnection();
            int responseCode = httpConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                contentLength = httpConnection.getContentLength();
                // Added before the space check so this download's own size counts toward the
                // requirement. onPostExecute subtracts it again even when the check fails.
                currentDownloadSpaceRequirements += contentLength;

                if (!isDownloadAllowedForAvailableDiskSpace()) {
                    failureType = DownloadEvent.FailureType.FAILURE_DOWNLOAD_INADEQUATE_DISK;
                    return false;
                }

                // post download started event so that UI can prepare for it
                publishProgress(0L, (long) contentLength);

                String contentType = httpConnection.getContentType();
                System.out.println("Content-Type = " + contentType);
                System.out.println("Content-Length = " + contentLength);

                InputStream inputStream = httpConnection.getInputStream();


                FileOutputStream outputStream = new FileOutputStream(file);

                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                long totalDownloaded = 0;
                int chunkCount = 0;
                // For a 1000000-byte file this is 5000. The first read (1024 > 0) publishes and
                // sets chunkCount to 1, and later publishes wait for more than 5000 bytes, then
                // more than 10000, and so on, giving about 200 updates after the first.
                long downloadChunkSize = contentLength / PROGRESS_UPDATE_COUNT;

                while ((bytesRead = inputStream.read(buffer)) != -1) {

                    // Checked on every buffer so cancel(true) stops the copy within one read. The
                    // return value does not reach onPostExecute, because AsyncTask routes
                    // cancelled tasks to onCancelled.
                    if (isCancelled()) {
                        outputStream.close();
                        inputStream.close();
                        return true;
                    }

                    totalDownloaded += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);

                    if (totalDownloaded > downloadChunkSize * chunkCount) {
                        chunkCount++;
                        publishProgress(totalDownloaded);
                    }
                }

                outputStream.close();
                inputStream.close();
                httpConnection.disconnect();
                // Success depends on the rename to the final path; a false result is reported as a
                // GENERIC failure.
                return file.renameTo(new File(videoFilePath));
            } else {
                // Any status other than 200 is reported as the video being unavailable, and no
                // bytes are written.
                failureType = DownloadEvent.FailureType.FAILURE_DOWNLOAD_UN_AVAILABLE;
                System.out.println("No file to download. Server replied HTTP code: "
                        + responseCode);

            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            failureType = DownloadEvent.FailureType.FAILURE_DOWNLOAD_NETWORK_OFF;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Allowed only while the storage figure minus the megabytes of all counted downloads stays
     * above 200. For example, 1000 available and 700 required leaves 300, which passes, while 850
     * required leaves 150, which fails.
     */
    private boolean isDownloadAllowedForAvailableDiskSpace() {
        int availableMB = (int) FileUtils
                .storageAvailable(QuatazaApplication.getContext());
        int requiredMB = (int) FileUtils
                .bytesToMegaBytes(currentDownloadSpaceRequirements);
        int shouldBeAvMB = availableMB - requiredMB;
        return shouldBeAvMB > MIN_REQUIRED_FREE_SPACE_IN_MEGA_BYTES;
    }

    @Override
    protected void onProgressUpdate(Long... downloadedBytes) {
        if (downloadedBytes.length == 2) { // start offset and total size together are the starting signal
            // The start event takes its size from the field rather than from the published values.
            downloadBus.post(DownloadEvent.downloadStartEvent(videoDbId, contentLength));
        } else {
            // A single published value is the byte count so far, paired with contentLength as the
            // total.
            downloadBus.post(DownloadEvent.downloadProgressEvent(videoDbId, contentLength, downloadedBytes[0]));
        }
    }

    @Override
    protected void onCancelled() {
        // Posted here because AsyncTask skips onPostExecute for cancelled tasks. The handler is
        // not called, so the manager frees the slot itself in cancel.
        downloadBus.post(DownloadEvent.downloadCancelledEvent(videoDbId));
        // Releases this task's share of the shared total. This subtracts zero if the cancel came
        // before any response.
        currentDownloadSpaceRequirements -= contentLength;
    }

    @Override
    protected void onPostExecute(Boolean downloadSuccessful) {
        if (isCancelled())
            return;
        else {
            // Subtracted before any event is posted, for success and failure alike, including a
            // failed space check.
            currentDownloadSpaceRequirements -= contentLength;
            if (downloadSuccessful) {
                downloadBus.post(DownloadEvent.downloadCompletedEvent(videoDbId));
            } else {
                downloadBus.post(DownloadEvent.downloadFailedEvent(videoDbId, failureType));
            }
            // Called last, so the manager starts the next waiting download only after this one's
            // result event has been posted.
            if (downloadQueueEventHandler != null)
                downloadQueueEventHandler.downloadFinished();
        }
    }

    public long getVideoDbId() {
        return videoDbId;
    }
}
