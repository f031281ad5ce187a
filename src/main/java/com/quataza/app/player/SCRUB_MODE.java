/*
 * Scrub direction; NONE means no scrub amount is left to step.
 */
package com.quataza.app.player;

enum SCRUB_MODE {

    NONE,
    FORWARD,
    BACKWARD
}
