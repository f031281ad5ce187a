package com.quataza.app.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quataza.app.application.QuatazaApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that describes the structure and methods for drawings that are made on video frames.
 * Each Drawing has a type, a start and end point (center is determined with these points) and a path
 * that represents the drawing itself.
 */
public class Drawing {

    // Enum that describes all possible drawing types
    enum DRAWING_TYPE {
        NONE,
        FREE_FORM,
        LINE,
        CIRCLE,
        RECTANGLE,
        ARROW,
        FREE_FORM_ARROW,
        ANGLE,
        ERASER
    }

    /**
     * Must stay declared above the dp constants: static fields initialize in text order, and a
     * constant placed earlier would read this as 0 and become 0 px.
     */
    static final float densityScale = QuatazaApplication.getDeviceDensity();

    // View drawing definitions
    private static final int SELECTION_CIRCLE_RADIUS = (int) getDeviceIndependentPixelUnit(12);
    private static final int ARC_RADIUS = (int) getDeviceIndependentPixelUnit(20);
    private static final int ANGLE_DEFAULTS = (int) getDeviceIndependentPixelUnit(30);         // Drawing length when we add a new Angle
    private static final int CROSS_WIDTH = (int) getDeviceIndependentPixelUnit(8);            // Cross deletion width

    // Converts a dp value to pixels
    public static float getDeviceIndependentPixelUnit(float valueInDp) {
        return valueInDp * densityScale + 0.5f;
    }

    DRAWING_TYPE drawingType;
    DrawPoint start,end, center;
    boolean isSelected = false;
    int color;
    private List<Drawing> selectionPoints;
    Path drawingPath = new Path();

    // Create a empty drawing - no type or points
    Drawing() {
        start= new DrawPoint();
    }

    // Create a new drawing of a certain type with its first point
    Drawing(DRAWING_TYPE drawingType,DrawPoint start) {
        this.drawingType = drawingType;

        // For an angle the given point is the center and the start and end points are placed around it
        if (drawingType ==DRAWING_TYPE.ANGLE) {
            center = start;
            this.start= new DrawPoint(this.center.x, this.center.y);
            this.end= new DrawPoint(this.center.x, this.center.y);

            // The initial shape is a straight line through the center point
            this.start.y += ANGLE_DEFAULTS;    // Just to make the angle visible at first show
            this.start.x -= ANGLE_DEFAULTS;
            this.end.y -= ANGLE_DEFAULTS;
            this.end.x += ANGLE_DEFAULTS;
        }
        else {
            this.start= start;
        }
    }

    // Create a rect from 2 points.
    // NOTE - top holds the larger y value and bottom the smaller one.
    public static RectF getRect(DrawPoint start, DrawPoint end) {
        RectF rect = new RectF(); // top left bottom right
        if(start.x < end.x){
            rect.left=start.x;
            rect.right=end.x;
        }
        else {
            rect.right=start.x;
            rect.left=end.x;
        }

        if(start.y < end.y){
            rect.bottom=start.y;
            rect.top=end.y;
        }
        else{
            rect.top=start.y;
            rect.bottom=end.y;
        }
        return rect;
    }
    /**
     * Returns the direction from the first point to the second in radians, in (-π, π]; with screen
     * y growing downward, positive angles turn clockwise.
     */
    public static double angleWithPlane(float x1, float y1, float x2, float y2) {
        float slopeDX = x2 - x1;
        float slopeDY = y2 - y1;

        // With or without quadrant
        double angle =  Math.atan2(slopeDY, slopeDX);

        return angle;
    }
    /* Create arrow shape at given point
       The arrow shape is two short lines drawn from the point,
       at 45 degrees on either side of the given angle.
     */
    public static void drawArrowAtPoint(Path drawingPath, DrawPoint point, double angle) {
        double dAngle = Math.PI/4;

        // Angles of the two arrow head lines
        double plus = angle + dAngle;
        double minus = angle - dAngle;

        int length = (int) getDeviceIndependentPixelUnit(14);
        float dx = point.x;
        float sx = point.x;
        float dy = point.y;
        float sy = point.y;

        // Get point out of given angle
        float x = (float)(sx + Math.cos(minus) * length);
        float y = (float)(sy + Math.sin(minus) * length);

        drawingPath.moveTo(dx,  dy);
        drawingPath.lineTo(x, y);

        // Get Point out of given angle
        x = (float)(sx + Math.cos(plus) * length);
        y = (float)(sy + Math.sin(plus) * length);

        drawingPath.moveTo(dx,  dy);
        drawingPath.lineTo(x, y);
    }

    @Override
    public String toString() {
        return "Drawing{" +
                "drawingType = " + drawingType +
                ", start = " + start +
                ", end = " + end +
                ", center = " + center +
                ", isSelected = " + isSelected +
                ", color = " + color +
                ", selectionPoints = " + selectionPoints +
                '}';
    }

    // Returns the drawing's list of selection circles (start and end points and, if angle, also the center point)
    public List<Drawing> getSelectionPoints() {
        return selectionPoints;
    }

    // Get deletion cross - create a new drawing in the shape of a cross at the location of the received drawing
    public Drawing getDeletionCross() {
        Drawing cross = new Drawing();
        cross.drawingType = DRAWING_TYPE.ERASER;
        cross.color = this.color;
        Path path = cross.drawingPath;

        // The cross is centered in the area of where the original drawing's start point was located
        cross.center = this.start;
        path.moveTo(cross.center.x - CROSS_WIDTH , cross.center.y - CROSS_WIDTH);
        path.lineTo(cross.center.x + CROSS_WIDTH , cross.center.y + CROSS_WIDTH);
        path.moveTo(cross.center.x - CROSS_WIDTH , cross.center.y + CROSS_WIDTH);
        path.lineTo(cross.center.x + CROSS_WIDTH, cross.center.y - CROSS_WIDTH);

        return cross;
    }

    // Create a new drawing that will mark a circle at the given point
    public Drawing getSelectionCircle(DrawPoint point) {
        Drawing selectionPoint = new Drawing();

        selectionPoint.drawingType = DRAWING_TYPE.NONE;
        selectionPoint.color = this.color;
        selectionPoint.center = point;
        selectionPoint.drawingPath.addCircle(point.x,point.y, SELECTION_CIRCLE_RADIUS, Path.Direction.CW);

        return selectionPoint;
    }

    // Get a rect that is placed at the area of where the Cross drawing point is located
    // Used to detect touch of a cross at this location
    private RectF getCrossTouchRect() {
        RectF rect = new RectF();
        rect.left = center.x- CROSS_WIDTH - 20 ;
        rect.right=center.x+ CROSS_WIDTH + 20 ;
        rect.top=center.y- CROSS_WIDTH - 20 ;
        rect.bottom=center.y + CROSS_WIDTH + 20 ;
        return rect;
    }

    // Get a rect that is placed at the area of where the selection point drawing point is located
    // Used to detect touch of a selection point at this location
    private RectF getSelectionTouchRect() {
        RectF rect = new RectF();
        rect.left = center.x - SELECTION_CIRCLE_RADIUS - 20;
        rect.right= center.x + SELECTION_CIRCLE_RADIUS + 20;
        rect.top= center.y - SELECTION_CIRCLE_RADIUS - 20;
        rect.bottom= center.y + SELECTION_CIRCLE_RADIUS + 20;
        return rect;
    }

    // Get a rectangular whose size is the radius of the arc drawn at the angle's center point
    private RectF getArcRect() {
        RectF r = new RectF();
        r.left = center.x-ARC_RADIUS;
        r.right = center.x+ARC_RADIUS;
        r.top = center.y - ARC_RADIUS;
        r.bottom = center.y + ARC_RADIUS;
        return r;
    }


    /* Get angle between two given points
       Two lines are drawn from each point to the angle's mutual point and the angle between these lines is calculated
    */
    private float angleBetweenPoints(DrawPoint first,DrawPoint vertex,DrawPoint second) {
        double angleC = angleFromPlane(first, vertex);
        double angleA = angleFromPlane(second, vertex);

        double angle = angleC - angleA;

        return convertRadianToDegrees(angle);
    }

    // Get the angle in radians of the line going from the second point to the first one, in view coordinates
    private double angleFromPlane(DrawPoint point,DrawPoint origin) {
        return  Math.atan2(point.y - origin.y, point.x - origin.x);
    }

    /*
       Draw an optic feedback for the angle's degree - an arc between the two sides at the angle's mutual point
       and the angle's size in degree written beside it.
       Returns the angle's size in degrees.
     */
    public float calculateAndDrawArcForAngle(Canvas canvas,Paint paint) {
        float startAngle = convertRadianToDegrees(angleFromPlane(this.start, this.center));
        float endAngle = convertRadianToDegrees(angleFromPlane(this.end, this.center));
        float currentAngle = Math.abs(angleBetweenPoints(this.start,  this.center, this.end));


        // Folds reflex angles: 270° becomes 180 - 90 = 90°. Values up to 180 pass unchanged.
        if (currentAngle > 180 ) {
            // Keep the angle at 180 degrees or below
            currentAngle = 180 - (currentAngle % 180);
        }

        /* Decide whether the arc starts from the end point's angle instead of the start point's one.
         This also decides on which side of the center point the angle size text is drawn.
        */
        boolean clockwise = false;
        // addArc sweeps toward increasing degrees, so the arc must start at whichever side reaches
        // the other within currentAngle. Both positive: start 90, end 30 would need a 300° sweep
        // from start, so it starts at end.
        if ((startAngle>0 && endAngle>0) && endAngle<startAngle ) {
            clockwise = true;
        }
        if(startAngle<0 && endAngle<0) {
            if ( endAngle <startAngle ) {
                clockwise = true;
            }
        }

        if (startAngle>0 && endAngle<0 ) {
            // Sweep from start up through 180 to end: start 170, end -170 gives 10 + 180 - 170 =
            // 20, so the arc can start at start.
            float startR = 180-startAngle + 180 + endAngle;
            if (startR > 180) {
                clockwise = true;
            }
        }

        if(startAngle<0 && endAngle>0) {
            // Sweep from a negative start up to a positive end: -100 to 120 is 220, more than 180,
            // so the arc starts at end instead.
            float sumA = -startAngle+endAngle;
            if(sumA>180) {
                clockwise = true;
            }
        }
        float startAng = startAngle;
        if (clockwise) {
            startAng = endAngle;
        }
        drawingPath.addArc(getArcRect(), startAng, currentAngle);

        DecimalFormat df = new DecimalFormat("####0.00");
        // The 50 px text offset is not density-scaled; the text goes up-left of the center when
        // clockwise, down-right otherwise.
        canvas.drawText( df.format(currentAngle) +"\u02DA", center.x+(clockwise ? -50 : 50), center.y+(clockwise ? -50 : 50), paint);

        return currentAngle;
    }

    // Update drawing's center point according to last updated start and end points
    public void calculateCenter() {
        // Only runs when both points are set; otherwise the old center stays. The center is a
        // fresh object, e.g. start (10,40) and end (30,0) give (20,20).
        if (start != null && end != null) {
            center = new DrawPoint();
            RectF rect = getRect(start, end);
            this.center.x= rect.centerX();
            this.center.y= rect.centerY();
        }
    }

    // Update drawing's path for a rectangle shape according to the given start and end points
    public void drawRect(DrawPoint start, DrawPoint end) {
        // The path is cleared first, so each call replaces the previous rectangle. The second rect
        // turns clockwise if the drag went left or up.
        RectF rect = getRect(start, end);

        Path.Direction direction = Path.Direction.CCW;
        if (start.x > end.x) {
            direction = Path.Direction.CW;
        }
        if (start.y>end.y) {
            direction = Path.Direction.CW;
        }

        drawingPath.reset();
        drawingPath.moveTo(rect.left, rect.top);

        // The rectangle is added twice: once from the normalized rect and once from the raw points
        drawingPath.addRect(rect, Path.Direction.CCW);
        drawingPath.addRect(start.x, start.y, end.x, end.y, direction);
    }


    // Update drawing's path for a oval shape according to the given start and end points
    public void drawOval(DrawPoint firstTouch,DrawPoint secondTouch){
        // Uses the same normalized rect as getRect, so drag direction does not change the oval.
        RectF rect = getRect(firstTouch, secondTouch);
        drawingPath.reset();
        drawingPath.moveTo(rect.left,rect.top);
        drawingPath.addOval(rect,Path.Direction.CCW);
    }

    /* Check drawing touch - return true if touch happened in the area of the drawing
       Rectangles and ovals are touched near their center point.
       Lines, arrows and angles are touched inside the bounds of their path.
       Crosses and selection points are touched inside a rect around their center point.
       Other drawing types are never touched.
    */
    public boolean isTouchOnDrawing(float x, float y) {
        // Rectangles and circles count as hit within 40 px of the center on both axes, e.g. center
        // (100,100) accepts (139,61) but not (140,100).
        if (drawingType == DRAWING_TYPE.RECTANGLE || drawingType == DRAWING_TYPE.CIRCLE) {
            float diffX = Math.abs(center.x - x);
            float diffY = Math.abs(center.y - y);
            if (diffX < 40 && diffY < 40) {
                return true;
            }
        }
        else if (drawingType == DRAWING_TYPE.LINE || drawingType == DRAWING_TYPE.ARROW || drawingType == DRAWING_TYPE.ANGLE) {
            RectF  bounds= new RectF();
            drawingPath.computeBounds(bounds, true);
            return bounds.contains(x,y);
        }
        else if (drawingType == DRAWING_TYPE.ERASER) {
            return getCrossTouchRect().contains(x,y);
        }
        else if (drawingType == DRAWING_TYPE.NONE) {
            return getSelectionTouchRect().contains(x,y);
        }
        return false;
    }

    // Create drawings from the start and end points of the given drawing and also its center point if it is an angle drawing
    private void highlightDrawing() {
        selectionPoints = new ArrayList<>();

        Drawing selectionPoint1 = getSelectionCircle(this.start);
        Drawing selectionPoint2 = getSelectionCircle(this.end);

        selectionPoints.add(selectionPoint1);
        selectionPoints.add(selectionPoint2);

        if (drawingType == DRAWING_TYPE.ANGLE) {
            Drawing selectionPoint3 = getSelectionCircle(this.center);
            selectionPoints.add(selectionPoint3);
        }

    }

    // Marks a drawing as selected and creates its selections points for start and end points
    public void highlightDrawingPoints(boolean selected) {

        // Deselecting drops the selection circles.
        isSelected = selected;

        if (selected == true) {
            highlightDrawing();
        } else {
            selectionPoints= null;
        }
    }

    private static float convertRadianToDegrees(double  angle) {
        return (float)((angle*180)/Math.PI);
    }

}
