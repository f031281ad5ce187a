/*
 * Supplies MoviePlayer's loop with the pending commands it polls on each pass (seek, scrub, stop,
 * pause, replay and rate), and records the resulting playback state.
 */
package com.quataza.app.player;

public interface PlayBackCommandRequester {
    public ScrubContainer getCurrentScrubData();

    public void setVideoPlayBackState(PLAY_MODE playBackState);

    public PLAY_MODE getPlayBackState();

    public Long getSeekIndex();

    public void playBackStateChanged();

    public boolean isStopRequested();

    public boolean isPauseRequested();

    public boolean isReplayRequested();

    public int getPlayBackRate();

    /**
     * A scrub step holding a direction and a frame count. reversing is not set by the constructor,
     * so it starts false, and MoviePlayer reads these package-private fields directly.
     */
    public static class ScrubContainer {
        SCRUB_MODE mode;
        Integer scrubValue;
        boolean reversing;

        ScrubContainer(SCRUB_MODE _mode, Integer _scrubValue) {
            this.mode = _mode;
            this.scrubValue = _scrubValue;
        }

        @Override
        public String toString() {
            return "ScrubContainer{" +
                    " mode = " + mode +
                    ", scrubValue = " + scrubValue +
                    ", reversing = " + reversing +
                    " }";
        }
    }
}
