/*
 * Describes one step in a video download's life: the step type, the video's database id, and
 * whichever of total size, downloaded bytes or failure reason that step carries. The static
 * factories each set the type and id plus their own extra values. The download task and manager
 * post these on an Otto bus, and subscribers read them through the getters. Fields a factory
 * leaves unset keep Java's defaults of zero or null.
 */
package com.quataza.app.downloads;

public class DownloadEvent {
    /**
     * DE_QUEUED marks a waiting download that was removed before it ran, as opposed to CANCELLED,
     * which marks one that was already running.
     */
    public enum EventType {
        DOWNLOAD_QUEUED, DOWNLOAD_DE_QUEUED, DOWNLOAD_STARTED, DOWNLOAD_PROGRESS, DOWNLOAD_COMPLETED, DOWNLOAD_FAILED, DOWNLOAD_CANCELLED
    }

    /**
     * Only DOWNLOAD_FAILED events carry one of these. GENERIC is the task's fallback when no more
     * specific cause was detected.
     */
    public enum FailureType {
        FAILURE_DOWNLOAD_GENERIC, FAILURE_DOWNLOAD_UN_AVAILABLE, FAILURE_DOWNLOAD_NETWORK_FAIL, FAILURE_DOWNLOAD_NETWORK_OFF, FAILURE_DOWNLOAD_INADEQUATE_DISK
    }

    private EventType eventType;
    /**
     * Expected byte count from the server. It stays zero on events whose factory does not set it.
     */
    private long totalSize;
    private long downloadedSize;
    private FailureType failureType;
    /**
     * Database id of the video, which every factory sets along with the event type.
     */
    private long videoDbId;

    public static DownloadEvent downloadStartEvent(long videoDbId, long totalSize) {
        DownloadEvent startEvent = new DownloadEvent();
        startEvent.eventType = EventType.DOWNLOAD_STARTED;
        startEvent.videoDbId = videoDbId;
        startEvent.totalSize = totalSize;
        return startEvent;
    }

    public static DownloadEvent downloadQueuedEvent(long videoDbId) {
        DownloadEvent queuedEvent = new DownloadEvent();
        queuedEvent.eventType = EventType.DOWNLOAD_QUEUED;
        queuedEvent.videoDbId = videoDbId;
        return queuedEvent;
    }

    public static DownloadEvent downloadDeQueuedEvent(long videoDbId) {
        DownloadEvent queuedEvent = new DownloadEvent();
        queuedEvent.eventType = EventType.DOWNLOAD_DE_QUEUED;
        queuedEvent.videoDbId = videoDbId;
        return queuedEvent;
    }

    /**
     * Progress events repeat the total so a subscriber can compute a fraction from one event; for
     * example, 250000 of 1000000 bytes is 25%.
     */
    public static DownloadEvent downloadProgressEvent(long videoDbId, long totalSize, long downloadedSize) {
        DownloadEvent downloadingEvent = new DownloadEvent();
        downloadingEvent.eventType = EventType.DOWNLOAD_PROGRESS;
        downloadingEvent.videoDbId = videoDbId;
        downloadingEvent.totalSize = totalSize;
        downloadingEvent.downloadedSize = downloadedSize;
        return downloadingEvent;
    }


    public static DownloadEvent downloadCompletedEvent(long videoDbId) {
        DownloadEvent completedEvent = new DownloadEvent();
        completedEvent.eventType = EventType.DOWNLOAD_COMPLETED;
        completedEvent.videoDbId = videoDbId;
        return completedEvent;
    }

    /**
     * The failure type is stored as given. getFailureType returns null for every event built by
     * the other factories.
     */
    public static DownloadEvent downloadFailedEvent(long videoDbId, FailureType failureType) {
        DownloadEvent failedEvent = new DownloadEvent();
        failedEvent.eventType = EventType.DOWNLOAD_FAILED;
        failedEvent.videoDbId = videoDbId;
        failedEvent.failureType = failureType;
        return failedEvent;
    }

    public static DownloadEvent downloadCancelledEvent(long videoDbId) {
        DownloadEvent cancelledEvent = new DownloadEvent();
        cancelledEvent.eventType = EventType.DOWNLOAD_CANCELLED;
        cancelledEvent.videoDbId = videoDbId;
        return cancelledEvent;
    }

    @Override
    public String toString() {
        return "DownloadEvent{" +
                "eventType=" + eventType +
                '}';
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getVideoDbId() {
        return videoDbId;
    }

    public FailureType getFailureType() {
        return failureType;
    }
}
