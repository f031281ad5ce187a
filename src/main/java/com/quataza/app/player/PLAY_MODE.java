/*
 * Playback states that MoviePlayer reads from and writes to the command requester.
 */
package com.quataza.app.player;

enum PLAY_MODE {
    UNINITIALIZED,
    LOADED,
    PAUSED,
    RUNNING,
    REPLAYED,
    ENDED,
    STOPPED
}
