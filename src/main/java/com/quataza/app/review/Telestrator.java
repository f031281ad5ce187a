/*
 * Records a review session's playback actions (start, play, pause, seek, stop) as timed events and
 * appends them in order to a file-backed queue. Each event gets a start time in microseconds since
 * initializeTelestrator. Start, play, pause and seek events wait as the single pending task until
 * the next event arrives. The pending task then gets its end time (and, for play, the frame where
 * playback ended) and is queued before the newcomer. endOfTelestration flushes the pending task
 * and then queues the stop event; cancelTelestration instead stops the timer and deletes the queue
 * file.
 */
package com.quataza.app.review;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.MainThreadBus;

import java.io.File;

public class Telestrator {
    protected static final String TAG = Telestrator.class.getSimpleName();


    private TelestrationEventQueue telestrationEventQueue;
    private long reviewVideoStartTime;
    /**
     * Used only for periodic logging; an AsyncTask instance can execute once, so
     * initializeTelestrator can start it at most once per Telestrator.
     */
    private TimerTask timerTask = new TimerTask();
    /**
     * The event still waiting for its end data; null when nothing is pending.
     */
    private TelestratorTask lastUnSavedTask;
    final String queueFilePath;

    public Telestrator(String videoDirectory, boolean isMainVideo) {
        // Main and compare videos keep separate queue files in the same directory.
        String fileName = isMainVideo ? "telestrator_task_queue_main" : "telestrator_task_queue_compare";
        queueFilePath = videoDirectory + File.separator + fileName;
        telestrationEventQueue = TelestrationEventQueue.create(new Gson(), new MainThreadBus(new Bus()), queueFilePath);
    }


    public void cancelTelestration() {
        timerTask.stop();
        FileUtils.deleteFile(queueFilePath);
    }

    public void initializeTelestrator(Long timeStamp, boolean isPlaying, int playSpeedDivisor) {
        reviewVideoStartTime = getMicroTime();
        timerTask.start();
        TelestrationEvent event = TelestrationEvent.createStartTelestrationEvent(timeStamp, isPlaying, playSpeedDivisor);
        TelestratorTask task = new TelestratorTask(event);
        updateOutTimeForStartEvent(task);
        markTaskWaitingForEndData(task);
    }

    public void endOfTelestration(Long timeStamp) {
        TelestrationEvent event = TelestrationEvent.createStopTelestrationEvent(timeStamp);
        TelestratorTask task = new TelestratorTask(event);
        updateOutTimeForStartEvent(task);
        timerTask.stop();
        queueTask(task);
    }

    public void videoPlayed(long timeStamp, int playSpeedDivisor) {
        TelestrationEvent event = TelestrationEvent.createPlayEvent(timeStamp, playSpeedDivisor);
        TelestratorTask task = new TelestratorTask(event);
        updateOutTimeForStartEvent(task);
        markTaskWaitingForEndData(task);
    }

    public void videoPaused(long timeStamp) {
        TelestrationEvent event = TelestrationEvent.createPauseEvent(timeStamp, 0L);
        TelestratorTask task = new TelestratorTask(event);
        updateOutTimeForStartEvent(task);
        markTaskWaitingForEndData(task);
    }

    public void videoSeekInvoked(long inSeekFrameTime, long outSeekFrameTime) {
        TelestrationEvent event = TelestrationEvent.createSeekEvent(inSeekFrameTime, outSeekFrameTime);
        TelestratorTask task = new TelestratorTask(event);
        updateOutTimeForStartEvent(task);
        markTaskWaitingForEndData(task);
    }

    /**
     * Trace: a play is pending and a later event arrives with input frame time 9000. The play gets
     * 9000 as its extra timestamp and is queued, and the new event takes the pending slot. A
     * pending pause would be queued the same way, but without the extra timestamp.
     */
    private void markTaskWaitingForEndData(TelestratorTask task) {
        updateAndQLastTask(task.getEvent().getInputFrameTimeStamp());
        lastUnSavedTask = task;
    }

    private void queueTask(TelestratorTask task) {
        if (task == null) {
            return;
        }
        updateOutTimeForEndEvent(task);
        // Flushing the pending task itself: the slot is cleared before adding, so the nested calls
        // from updateAndQLastTask don't queue it a second time.
        if (task == lastUnSavedTask) {
            lastUnSavedTask = null; //This must always be the last task
            Log.d(TAG, "Last event Being saved!");
        } else if (lastUnSavedTask != null) {
            updateAndQLastTask(task.getEvent().getInputFrameTimeStamp());
        }
        Log.d(TAG, "New event: " + task);
        telestrationEventQueue.add(task);
    }

    private void updateAndQLastTask(Long endOfPlayFrameTimeStamp) {
        if (lastUnSavedTask != null) {
            updatePlayTask(lastUnSavedTask, endOfPlayFrameTimeStamp);
            // updatePlayTask already queues a play task and clears the slot; this recheck queues
            // any other kind exactly once.
            if (lastUnSavedTask != null) {
                queueTask(lastUnSavedTask);
            }
        }
    }

    private void updateOutTimeForEndEvent(TelestratorTask task) {
        // Before initializeTelestrator, reviewVideoStartTime is 0, so the value is measured from
        // System.nanoTime's arbitrary origin instead.
        task.getEvent().setRelativeEndTimeStamp(getMicroTime() - reviewVideoStartTime);
    }

    private void updateOutTimeForStartEvent(TelestratorTask task) {
        task.getEvent().setRelativeStartTimeStamp(getMicroTime() - reviewVideoStartTime);
    }

    private void updatePlayTask(TelestratorTask playTask, Long endOfPlayFrameTimeStamp) {
        if (playTask == null) {
            return;
        }
        TelestrationEvent event = playTask.getEvent();
        if (event.getPlaybackEventType() == TelestrationEvent.PLAYBACK_EVENT_TYPE.PLAY) {
            event.setPlayBackExtraTimeStamp(endOfPlayFrameTimeStamp);
            Log.d(TAG, "Update the End time of play event: " + endOfPlayFrameTimeStamp);
            queueTask(lastUnSavedTask);
        }

    }

    /**
     * Compares the size carried by the event with the queue's live size, for logging only.
     */
    @Subscribe
    public void handleQueueEvent(TelestrationEventQueue.TelestratorQueueSizeEvent event) {
        Log.d(TAG, "Size reported: " + event.getSize() + " == " + telestrationEventQueue.size());
    }

    /**
     * Monotonic clock, so wall-clock changes don't distort intervals; 2,500,000 ns gives 2500.
     */
    private long getMicroTime() {
        return System.nanoTime() / 1000;
    }

    public class TimerTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // cancel(true) interrupts the sleep, and the loop then ends on the isCancelled check.
            while (!isCancelled()) {
                Log.d(TAG, "TimeThread time:" + (getMicroTime() - reviewVideoStartTime));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
            return true;
        }

        public void start() {
            // Not on the shared serial executor, which this endless loop would hold.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void stop() {
            this.cancel(true);
        }
    }
}
