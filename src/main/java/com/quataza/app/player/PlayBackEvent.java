/*
 * An audio-control message for MoviePlayer's bus handler, holding an event type and, for
 * speed-related events, the new playback rate.
 */
package com.quataza.app.player;

public class PlayBackEvent {

    /**
     * Stays -1 when the one-argument constructor is used; MoviePlayer treats only 1 as normal
     * speed, so such events never start audio.
     */
    private int changedSpeed = -1;
    private PLAYBACK_EVENT_TYPE eventType;

    public PlayBackEvent(PLAYBACK_EVENT_TYPE eventType) {
        this.eventType = eventType;
    }

    public PlayBackEvent(PLAYBACK_EVENT_TYPE eventType, int changedSpeed) {
        this.changedSpeed = changedSpeed;
        this.eventType = eventType;
    }

    public int getChangedSpeed() {
        return changedSpeed;
    }

    public PLAYBACK_EVENT_TYPE getEventType() {
        return eventType;
    }

    public static enum PLAYBACK_EVENT_TYPE {
        PLAY, PAUSE, SPEED_CHANGE, STOP, REPLAY, SCRUB
    }

    @Override
    public String toString() {
        return "PlayBackEvent{" +
                "changedSpeed=" + changedSpeed +
                ", eventType=" + eventType +
                '}';
    }
}
