/*
 * Coordinates video downloads through one shared instance that runs at most four at a time.
 * Requests beyond that limit wait in an ordered list, which is mirrored by a map keyed by id.
 * runTask gives each started task a handler that records it as running. When the task finishes,
 * the handler removes it and starts the next waiting task. Tasks post their lifecycle and progress
 * events to the Otto bus returned by getDownloadCallbackBus.
 */
package com.quataza.app.downloads;

import android.os.AsyncTask;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getName();
    private static final int MAX_PARALLEL_DOWNLOAD_ALLOWED = 4;

    private static DownloadManager sharedDownloadManager;
    /**
     * Running tasks by video id. This fills from the task's onPreExecute, which AsyncTask calls on
     * the calling thread inside executeOnExecutor, so the count is already updated when runTask
     * returns.
     */
    private final HashMap<Long, DownloadVideoTask> activeDownloadTasks = new HashMap<>();
    /**
     * Waiting tasks in run order; index 0 starts next.
     */
    private final ArrayList<DownloadVideoTask> downloadQueue = new ArrayList<>();
    /**
     * The same waiting tasks keyed by id, so cancel can find one without scanning the list. It is
     * kept in step with downloadQueue.
     */
    private final HashMap<Long, DownloadVideoTask> waitingTaskMap = new HashMap<>();
    private Bus downloadCallbackBus = new Bus();

    public static DownloadManager getSharedDownloadManager() {
        if (sharedDownloadManager == null)
            sharedDownloadManager = new DownloadManager();
        return sharedDownloadManager;
    }

    DownloadManager() {

    }

    public Bus getDownloadCallbackBus() {
        return downloadCallbackBus;
    }

    /**
     * The queued event is posted whether the task starts at once or waits. It is not posted when
     * the id is already running or the same task is already waiting.
     */
    public void downloadVideo(final String videoUrlPath, final String videoFilePath, final long videoDbId) {
        // ignore if the video is already in download
        if (activeDownloadTasks.containsKey(videoDbId))
            return;

        // prepare download task
        final DownloadVideoTask task = new DownloadVideoTask(downloadCallbackBus, videoDbId,
                videoUrlPath, videoFilePath);

        // if the video is in waiting queue reorder the queue and return
        if (downloadQueue.contains(task)) {
            // Task equality covers id, URL and file path, so a repeat request with all three the
            // same only moves the task to the front.
            moveToTopOfTheQueue(task);
            return;
        }

        if (isDownloadAtLimit()) {
            addToWaitingQueue(videoDbId, task);
        }
        else {
            runTask(task);
        }

        // post download queued event
        downloadCallbackBus.post(DownloadEvent.downloadQueuedEvent(videoDbId));
    }

    private boolean isDownloadAtLimit() {
        return activeDownloadTasks.size() >= MAX_PARALLEL_DOWNLOAD_ALLOWED;
    }

    private void addToWaitingQueue(long videoDbId, DownloadVideoTask task) {
        waitingTaskMap.put(videoDbId, task);
        downloadQueue.add(task);
    }

    public void moveToTopOfTheQueue(DownloadVideoTask task) {
        // move the task to top if the task exist in the download queue
        if (downloadQueue.remove(task))
            downloadQueue.add(0, task);
    }

    /**
     * Starts the head of the waiting list when a slot is free. It runs after each finish and each
     * cancel.
     */
    private void pickUpNextDownloadFromQueue() {
        if (downloadQueue.isEmpty() || isDownloadAtLimit())
            return;

        final DownloadVideoTask task = downloadQueue.remove(0);
        waitingTaskMap.remove(task.getVideoDbId());
        runTask(task);
    }

    private void runTask(final DownloadVideoTask task) {
        task.setDownloadQueueEventHandler(new DownloadQueueEventHandler() {
            @Override
            public void downloadStarted() {
                activeDownloadTasks.put(task.getVideoDbId(), task);
            }

            // onPostExecute calls this only for completed or failed downloads. A cancelled task
            // never calls it, which is why cancel clears the running entry itself.
            @Override
            public void downloadFinished() {
                // remove from active tasks
                activeDownloadTasks.remove(task.getVideoDbId());
                downloadQueue.remove(task);
                waitingTaskMap.remove(task.getVideoDbId());
                pickUpNextDownloadFromQueue();
            }
        });
        // The thread pool lets the four slots download in parallel instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels a running task or drops a waiting one. A running task posts its own cancelled event
     * from onCancelled, while a waiting task gets a de-queued event here. An unknown id only leads
     * to an attempt to start the next waiting task.
     */
    public void cancel(long videoDbId) {
        DownloadVideoTask activeTask = activeDownloadTasks.remove(videoDbId);
        if (activeTask != null) {
            activeTask.cancel(true);
        }
        else if (waitingTaskMap.containsKey(videoDbId)){
            final DownloadVideoTask waitingTask = waitingTaskMap.remove(videoDbId);
            downloadQueue.remove(waitingTask);
            downloadCallbackBus.post(DownloadEvent.downloadDeQueuedEvent(waitingTask.getVideoDbId()));
        }
        pickUpNextDownloadFromQueue();
    }
}
