package com.quataza.app.view;

/**
 * A point of a drawing on the video overlay, in view coordinates.
 */
public class DrawPoint {

    public float x;
    public float y;

    public DrawPoint() {
    }

    public DrawPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "DrawPoint{" + x + ", " + y + "}";
    }
}
