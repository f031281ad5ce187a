package com.quataza.app.review;

import com.squareup.tape.Task;

/**
 * Wraps one TelestrationEvent so it can be stored in the Tape queue. Telestrator still sets
 * timestamps on the event after wrapping it.
 */
public class TelestratorTask implements Task {
    private final TelestrationEvent event;

    public TelestratorTask(TelestrationEvent e) {
        this.event = e;
    }

    public TelestrationEvent getEvent() {
        return event;
    }

    /**
     * Nothing runs here: ReviewGenerator replays the queued events itself, reading each one
     * with getEvent.
     */
    @Override
    public void execute(Object callback) {
    }

    @Override
    public String toString() {
        return "TelestratorEvent{" + event + '}';
    }
}
