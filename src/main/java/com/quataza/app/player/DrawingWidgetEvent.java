/*
 * Carries one drawing-widget change as a type code plus, for colour and tool changes, its single
 * argument.
 */
package com.quataza.app.player;

import com.quataza.app.widgets.player.DrawingWidget;

public class DrawingWidgetEvent {
    public static int COLOR_CHANGE_EVENT = 1;
    public static int TOOL_CHANGE_EVENT = 2;
    public static int CLEAR_ALL_EVENT = 3;

    public int eventType;
    public int color;
    public DrawingWidget.DRAWING_TOOL tool;

    /**
     * For a colour change args[0] is cast to Integer, and for a tool change to DRAWING_TOOL, so a
     * wrong or missing argument throws at runtime. Clear-all reads no arguments, and any field not
     * set stays 0 or null.
     */
    public DrawingWidgetEvent(int eventType, Object... args){
        this.eventType = eventType;

        if (eventType == COLOR_CHANGE_EVENT) {
            this.color = (Integer) args[0];
        }
        else if (eventType == DrawingWidgetEvent.TOOL_CHANGE_EVENT) {
            this.tool = (DrawingWidget.DRAWING_TOOL) args[0];
        }
    }

    @Override
    public String toString() {
        return "DrawingWidgetEvent{" +
                "eventType=" + eventType +
                ", color=" + color +
                ", tool=" + tool +
                '}';
    }
}
