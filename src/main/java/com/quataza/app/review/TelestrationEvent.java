/*
 * Describes one recorded telestration event: its type, the input frame time where it happened, the
 * span it fills in the review output, and any seek target or play speed. The static factories set
 * the type fields, and setters fill in the relative start and end afterwards. ReviewGenerator
 * reads events as it takes them from the queue, deciding from them which frames to seek, hold or
 * replay.
 */
package com.quataza.app.review;

import com.quataza.app.view.Drawing;

public class TelestrationEvent {
    private EVENT_TYPE eventType;
    private PLAYBACK_EVENT_TYPE playbackEventType;
    /**
     * Position in the input video where the event happened; ReviewGenerator seeks here for PAUSE,
     * PLAY and the first event.
     */
    private long inputFrameTimeStamp;
    /**
     * This and the end bound the event's span on the review output's clock; end minus start is the
     * length that gets filled.
     */
    private long relativeStartTimeStamp;
    private long relativeEndTimeStamp;
    /**
     * Seek target for SEEK. ReviewGenerator also uses it as the input end position for PLAY and
     * for a playing first event.
     */
    private long playBackExtraTimeStamp;
    /**
     * How many times each input frame is written. It stays 0 unless a factory sets it.
     */
    private int playSpeedDivisor;
    private Drawing drawingData;

    /**
     * Gson, which the event queue is built with, can create instances through a no-arg
     * constructor.
     */
    TelestrationEvent(){

    }

    TelestrationEvent(long inputTimeStamp, PLAYBACK_EVENT_TYPE type){
        this.inputFrameTimeStamp = inputTimeStamp;
        this.playbackEventType = type;
        this.eventType = EVENT_TYPE.PLAYBACK;
    }

    /**
     * A playing start gets PLAY and the divisor; a paused one gets PAUSE and keeps a divisor of 0.
     */
    public static TelestrationEvent createStartTelestrationEvent(long inputFrameTimeStamp, boolean isPlaying, int speedDivisor){
        TelestrationEvent event = new TelestrationEvent();
        event.inputFrameTimeStamp = inputFrameTimeStamp;
        event.eventType = EVENT_TYPE.START;
        event.playbackEventType = isPlaying ? PLAYBACK_EVENT_TYPE.PLAY : PLAYBACK_EVENT_TYPE.PAUSE;
        if(isPlaying){
            event.playSpeedDivisor = speedDivisor;
        }
        return event;
    }

    /**
     * Leaves the playback type null; ReviewGenerator handles STOP from the event type alone.
     */
    public static TelestrationEvent createStopTelestrationEvent(long inputFrameTimeStamp){
        TelestrationEvent event = new TelestrationEvent();
        event.inputFrameTimeStamp = inputFrameTimeStamp;
        event.eventType = EVENT_TYPE.STOP;
        return event;
    }

    /**
     * The seek time is kept as the extra timestamp.
     */
    public static TelestrationEvent createPauseEvent(long inputTimeStamp, long seekTime){
        TelestrationEvent playBackEvent = new TelestrationEvent(inputTimeStamp, PLAYBACK_EVENT_TYPE.PAUSE);
        playBackEvent.playBackExtraTimeStamp = seekTime;
        return playBackEvent;
    }

    /**
     * The extra timestamp stays 0 until setPlayBackExtraTimeStamp is called.
     */
    public static TelestrationEvent createPlayEvent(long inputTimeStamp, int playSpeedDivisor){
        TelestrationEvent playBackEvent = new TelestrationEvent(inputTimeStamp, PLAYBACK_EVENT_TYPE.PLAY);
        playBackEvent.playSpeedDivisor = playSpeedDivisor;
        return playBackEvent;
    }

    public static TelestrationEvent createSeekEvent(long inputTimeStamp, long seekTime){
        TelestrationEvent playBackEvent = new TelestrationEvent(inputTimeStamp, PLAYBACK_EVENT_TYPE.SEEK);
        playBackEvent.playBackExtraTimeStamp = seekTime;
        return playBackEvent;
    }

    public EVENT_TYPE getEventType() {
        return eventType;
    }

    public int getPlaySpeedDivisor() {
        return playSpeedDivisor;
    }

    public long getInputFrameTimeStamp() {
        return inputFrameTimeStamp;
    }

    public long getRelativeStartTimeStamp() {
        return relativeStartTimeStamp;
    }

    public void setRelativeStartTimeStamp(long relativeStartTimeStamp) {
        this.relativeStartTimeStamp = relativeStartTimeStamp;
    }

    public long getRelativeEndTimeStamp() {
        return relativeEndTimeStamp;
    }

    public void setRelativeEndTimeStamp(long relativeEndTimeStamp) {
        this.relativeEndTimeStamp = relativeEndTimeStamp;
    }

    public long getPlayBackExtraTimeStamp() {
        return playBackExtraTimeStamp;
    }

    public void setPlayBackExtraTimeStamp(long playBackExtraTimeStamp) {
        this.playBackExtraTimeStamp = playBackExtraTimeStamp;
    }

    public PLAYBACK_EVENT_TYPE getPlaybackEventType() {
        return playbackEventType;
    }

    /**
     * processEvent has cases for STOP, PLAYBACK and DRAWING only; it passes over a START event
     * without action.
     */
    public enum EVENT_TYPE{START, STOP, PLAYBACK, DRAWING};
    public enum PLAYBACK_EVENT_TYPE{PAUSE, PLAY, SEEK};

    @Override
    public String toString() {
        return "TelestrationEvent{\n" +
                "eventType = " + this.eventType +"," +
                "\n playbackEventType = " + this.playbackEventType +"," +
                "\n inputFrameTimeStamp = " + this.inputFrameTimeStamp +"," +
                "\n relativeStartTimeStamp = " + this.relativeStartTimeStamp +"," +
                "\n relativeEndTimeStamp = " + this.relativeEndTimeStamp +"," +
                "\n playBackExtraTimeStamp = " + this.playBackExtraTimeStamp +"," +
                "\n playSpeedDivisor = " + this.playSpeedDivisor +"," +
                "\n drawingData = " + this.drawingData +
                '}';
    }
}
