/*
 * Carries one status update about reviewing a single video, identified by its database id, through
 * started, progress, completed or failed stages. Each static factory sets only the fields its
 * stage uses and leaves the rest at Java defaults, so counts read 0 and the failure type reads
 * null unless set. The class has no setters, so the values fixed by a factory are only read back
 * through the getters.
 */
package com.quataza.app.review;

public class ReviewEvent {
    private EventType eventType;
    private long videoDbId;
    private int totalEvents;
    private int processedEvents;
    private FailureType failureType;

    public static ReviewEvent reviewStartEvent(long videoDbId) {
        ReviewEvent event = new ReviewEvent();
        event.eventType = EventType.REVIEW_STARTED;
        event.videoDbId = videoDbId;
        return event;
    }

    public static ReviewEvent reviewCompletedEvent(long videoDbId) {
        ReviewEvent event = new ReviewEvent();
        event.eventType = EventType.REVIEW_COMPLETED;
        event.videoDbId = videoDbId;
        return event;
    }

    /**
     * The counts are stored as given without checks, so a caller may pass 3 processed of 10 total
     * and derive 30 percent itself.
     */
    public static ReviewEvent reviewProgressEvent(long videoDbId, int totalEvents, int processedEvents) {
        ReviewEvent event = new ReviewEvent();
        event.eventType = EventType.REVIEW_PROGRESS;
        event.videoDbId = videoDbId;
        event.totalEvents = totalEvents;
        event.processedEvents = processedEvents;
        return event;
    }

    /**
     * This is the only factory that sets failureType, so getFailureType returns null for every
     * other event type.
     */
    public static ReviewEvent reviewFailedEvent(long videoDbId, FailureType failureType) {
        ReviewEvent event = new ReviewEvent();
        event.eventType = EventType.REVIEW_FAILED;
        event.videoDbId = videoDbId;
        event.failureType = failureType;
        return event;
    }

    /**
     * Only the event type appears in the text, so log lines do not show the video id, counts or
     * failure type.
     */
    @Override
    public String toString() {
        return "ReviewEvent{" +
                "eventType=" + eventType +
                '}';
    }

    public enum EventType {
        REVIEW_STARTED,
        REVIEW_PROGRESS,
        REVIEW_COMPLETED,
        REVIEW_FAILED,
    }

    public enum FailureType {
        FAILURE_REVIEW_GENERIC,
    }


    public EventType getEventType() {
        return eventType;
    }

    public int getTotalEvents() {
        return totalEvents;
    }

    public int getProcessedEvents() {
        return processedEvents;
    }

    public long getVideoDbId() {
        return videoDbId;
    }

    public FailureType getFailureType() {
        return failureType;
    }
}
