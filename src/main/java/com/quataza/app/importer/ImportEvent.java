/*
 * Describes one import step for a video database id; instances are built only through the static
 * factories and are posted on FileImporter's bus.
 */
package com.quataza.app.importer;

public class ImportEvent {

    public enum EventType {
        IMPORT_STARTED,
        IMPORT_COMPLETED,
        IMPORT_FAILED,
    }

    public enum FailureType {
        FAILURE_IMPORT_GENERIC
    }

    private EventType eventType;
    private FailureType failureType;
    private long videoDbId;

    /**
     * Shared factory; failureType stays null except in events made by importFailedEvent.
     */
    private static ImportEvent getImportEvent(long videoDbId, EventType eventType) {
        ImportEvent importEvent = new ImportEvent();
        importEvent.eventType = eventType;
        importEvent.videoDbId = videoDbId;
        return importEvent;
    }

    public static ImportEvent importStartedEvent(long videoDbId) {
        return getImportEvent(videoDbId, EventType.IMPORT_STARTED);
    }

    public static ImportEvent importCompletedEvent(long videoDbId) {
        return getImportEvent(videoDbId, EventType.IMPORT_COMPLETED);
    }

    public static ImportEvent importFailedEvent(long videoDbId, FailureType failureType) {
        ImportEvent importEvent = getImportEvent(videoDbId, EventType.IMPORT_FAILED);
        importEvent.failureType = failureType;
        return importEvent;
    }

    /**
     * Prints only the event type, not the id or the failure type.
     */
    @Override public String toString() {
        return "importEvent{" +
                "eventType=" + eventType +
                '}';
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getVideoDbId() {
        return videoDbId;
    }
}
