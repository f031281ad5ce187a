/*
 * Carries one athlete sync state (started, failed or ended) in a public field that is set at
 * construction.
 */
package com.quataza.app.network;

public class AthleteSyncEvent {

    public enum AthleteSyncEventType {
        ATHLETE_SYNC_STARTED,
        ATHLETE_SYNC_FAILED,
        ATHLETE_SYNC_ENDED
    }

    public AthleteSyncEventType eventType;

    public AthleteSyncEvent(AthleteSyncEventType eventType) {
        this.eventType = eventType;
    }
}
