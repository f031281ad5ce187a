package com.quataza.app.view.scrubber;

/**
 * Receives the scrub wheel's movements. Ten scrub units make one frame step.
 */
public interface ScrubberCallBack {

    /**
     * A scrub amount; positive moves forward, negative backward. placeAtFront queues it ahead of
     * the amounts already waiting.
     */
    public void enqueueScrubValue(int scrub, Boolean placeAtFront);

    /**
     * The finger left the wheel; pending scrub amounts are dropped.
     */
    public void endScrubbing();

    /**
     * The wheel was flung with this velocity (scrub units per second).
     */
    public void scrubbedWithVelocity(double velocity);
}
