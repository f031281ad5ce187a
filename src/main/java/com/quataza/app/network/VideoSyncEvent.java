/*
 * Carries one video sync state, held in a public enum field set by the constructor, to whoever
 * receives the event.
 */
package com.quataza.app.network;

public class VideoSyncEvent {
    public enum VideoSyncEventType {
        VIDEO_SYNC_START_EVENT,
        MORE_VIDEOS_SYNCED_EVENT,
        VIDEO_SYNC_COMPLETED_EVENT,
        VIDEO_SYNC_FAILED_EVENT,
        VIDEO_SHARE_SYNC_EVENT
    }

    public VideoSyncEventType eventType;

    public VideoSyncEvent(VideoSyncEventType type) {
        eventType = type;
    }
}
