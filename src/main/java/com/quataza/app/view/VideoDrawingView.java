/*
 * Lets the user sketch freehand strokes, lines, rectangles, ovals, arrows and angles over a
 * zoomable view, and select, reshape or erase them by touch. Touches are divided by the combined
 * zoom, so every Drawing is stored unscaled. The stroke in progress lives in mDrawing and is
 * painted live by onDraw, while finished drawings go into allDrawings and are rasterized onto an
 * offscreen bitmap that onDraw scales back up. Tool, color and clear commands arrive through the
 * DrawingToolListener callbacks or as DrawingWidgetEvent posts on an Otto bus, and outcomes go
 * back through DrawingViewEventListener. The bitmap that onSizeChanged makes at the first nonzero
 * size must exist before anything is drawn or redrawn.
 */
package com.quataza.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.quataza.app.player.DrawingWidgetEvent;
import com.quataza.app.view.Drawing.DRAWING_TYPE;
import com.quataza.app.widgets.player.DrawingWidget;
import com.quataza.app.widgets.player.DrawingWidget.DRAWING_TOOL;

import java.util.ArrayList;

public class VideoDrawingView extends View implements ZoomAndPanView.OnViewSizeChangeListener
        , DrawingWidget.DrawingToolListener {
    protected static final String TAG = "VideoDrawingView";

    /**
     * Base stroke width in density-independent units, turned into pixels by
     * Drawing.getDeviceIndependentPixelUnit when the stroke and delete paints are built;
     * viewSizeChanged rescales it by the zoom.
     */
    private float strokeWidth = 3;

    /**
     * May be null; every call through it checks for null first.
     */
    DrawingViewEventListener drawingViewEventListener;


    /**
     * The constant order matters: detectTouchOnSelection maps handle i of a drawing's selection
     * points to values()[i+1], so handle 0 is START, 1 is END and 2 is CENTER.
     */
    enum DrawingPointType {
        NONE, START_DRAW_POINT, END_DRAW_POINT, CENTER_DRAW_POINT
        ;
    }

    /**
     * Which handle of the selected drawing the current drag moves; set when the drag starts and
     * read by drawAngle and drawingEnded for angles.
     */
    DrawingPointType selectedPoint = DrawingPointType.NONE;
    /**
     * Shape the next stroke creates; it also routes onTouchEvent to erasing and makes reDrawAll
     * paint deletion crosses when it is ERASER.
     */
    Drawing.DRAWING_TYPE toolSelection = Drawing.DRAWING_TYPE.NONE;

    Paint mPaintTemp = new Paint();

    /**
     * Drawing in progress, null between strokes; only onDraw paints it until saveCurrentDrawing
     * rasterizes it and adds it to allDrawings.
     */
    private Drawing mDrawing;

    /**
     * isDrawingOn gates all touch handling; isPainting is true from finger down until the stroke
     * is saved or reset; drawingMoved turns true once a move passes the 20-unit threshold, which
     * is how touch_up tells a stroke from a tap.
     */
    private boolean isDrawingOn = false;
    private boolean isPainting = false;
    private boolean drawingMoved = false;

    /**
     * The color and the three paints are static, so every instance shares them; each initialize
     * call rebuilds the paints, and the get...PaintForColor helpers recolor the shared paint on
     * every use.
     */
    private static int currentColor = Color.RED;
    private static Paint mPaint;
    private static Paint mDeletePaint;
    private static Paint mTextPaint;
    private Paint mBitmapPaint;
    /**
     * Offscreen raster holding finished drawings, deletion crosses, selection handles and angle
     * labels.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private GestureDetector mTapGestureDetector;

    /**
     * mScaleFactor is the zoom reported by viewSizeChanged and orientationScaleFactor the product
     * of every viewReOriented factor; scaleFactor() multiplies the two.
     */
    private float mScaleFactor = 1;
    private float orientationScaleFactor = 1;

    /**
     * firstDrawingAdded fires when the list grows to one entry, allDrawingsCleared when a delete
     * or clear leaves it empty, gaveUPDrawing on a multi-finger touch or on a tap that hits
     * nothing while drawing outside erase mode, and selectedDrawing with a tapped drawing's tool
     * and color.
     */
    public interface DrawingViewEventListener {
        public void firstDrawingAdded();
        public void allDrawingsCleared();
        public void gaveUPDrawing();
        public void selectedDrawing(DRAWING_TOOL tool, int color);
    }

    public void setDrawingViewEventListener(
            DrawingViewEventListener drawingViewEventListener) {
        this.drawingViewEventListener = drawingViewEventListener;
    }

    public boolean isDrawingOn() {
        return isDrawingOn;
    }

    public void setDrawingOn(boolean isDrawingOn) {
        this.isDrawingOn = isDrawingOn;
    }

    public VideoDrawingView(Context context) {
        super(context);
        initialize(context);
    }

    public VideoDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public VideoDrawingView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Builds the shared paints with the current static color, then the gesture detector whose
     * single taps select drawings.
     */
    public void initialize(Context context) {
        setDefaultPaint();
        setTextPaintSettings();
        setDeletePaintSettings();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mTapGestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again makes the bitmap freed at detach anew and repaints the drawings
        // on it.
        if (mCanvas == null && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            reDrawAll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap's pixel memory when the view leaves the window; onAttachedToWindow or
        // the next size makes a new one.
        if(mBitmap != null)
            mBitmap.recycle();
        mBitmap = null;
        mCanvas = null;
    }

    private void setDefaultPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(currentColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(Drawing.getDeviceIndependentPixelUnit(strokeWidth));
    }

    private void setTextPaintSettings() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(currentColor);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setStrokeWidth(Drawing.getDeviceIndependentPixelUnit(1));
        mTextPaint.setTextSize(Drawing.getDeviceIndependentPixelUnit(20));
    }

    public void setDeletePaintSettings() {
        mDeletePaint = new Paint();
        mDeletePaint.setAntiAlias(true);
        mDeletePaint.setDither(true);
        mDeletePaint.setColor(Color.RED);
        mDeletePaint.setStyle(Paint.Style.STROKE);
        mDeletePaint.setStrokeJoin(Paint.Join.ROUND);
        mDeletePaint.setStrokeCap(Paint.Cap.SQUARE);
        mDeletePaint.setStrokeWidth(Drawing.getDeviceIndependentPixelUnit(strokeWidth));
    }

    private Paint getDrawPaintForColor(int color) {
        mPaint.setColor(color);
        return mPaint;
    }

    private Paint getTextPaintForColor(int color) {
        mTextPaint.setColor(color);
        return mTextPaint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is made only once, at the first nonzero size (again after a detach freed it).
        // Later size changes keep it, and zoom is handled through scaleFactor() in onDraw.
        if (mCanvas != null) return;
        if (w > 0 && h > 0) {
            if(mBitmap != null)
                mBitmap.recycle();
            // ARGB_8888 keeps an alpha channel, so eraseColor(Color.TRANSPARENT) leaves areas
            // without drawings see-through.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Scaling first draws both the bitmap and the live path, kept in unscaled units, at zoomed
        // size: at zoom 2 a point stored at (150,100) lands at (300,200).
        canvas.scale(scaleFactor(), scaleFactor());
        canvas.drawColor(Color.TRANSPARENT);

        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

        // The stroke in progress is not on the bitmap yet, so each frame paints it on top in its
        // own color.
        if (mDrawing != null) {
            canvas.drawPath(getDrawingPath(), getDrawPaintForColor(mDrawing.color));
        }

    }

    /**
     * Last accepted touch point in unscaled units, set at finger down and moved only when a move
     * passes the threshold; it is also the control point of the next curve segment.
     */
    private float mX, mY;

    /**
     * A finger down only arms the stroke; no Drawing exists until a move passes the threshold, so
     * a tap never creates one.
     */
    private void touch_start(float x, float y) {
        startNewDrawing();
        mX = x;
        mY = y;
    }

    private void touch_move(DrawPoint point) {
        float x = point.x;
        float y = point.y;
        if(isDrawingOn && isPainting) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves shorter than 20 unscaled units on both axes are dropped. From (100,100), a
            // move to (110,115) is ignored, while one to (125,105) passes because dx is 25.
            if (dx >= 20 || dy >= 20) {
                // The first accepted move creates the drawing or grabs the selected one, anchored
                // at the press point (mX, mY); later calls return at once.
                setupDrawingForUpdate(x, y);
                if(toolSelection==Drawing.DRAWING_TYPE.FREE_FORM) {
                    // Smooths the stroke with the previous point as control and the midpoint as
                    // end: from (100,100) to (130,100) this adds quadTo(100,100, 115,100).
                    getDrawingPath().quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
                } else if(toolSelection==Drawing.DRAWING_TYPE.LINE) {
                    drawLine(point);
                } else if(toolSelection==Drawing.DRAWING_TYPE.RECTANGLE) {
                    // Rectangles and ovals are rebuilt from the fixed start to the current point
                    // on each move, so the shape follows the finger.
                    mDrawing.drawRect(mDrawing.start, point);
                } else if(toolSelection ==Drawing.DRAWING_TYPE.CIRCLE) {
                    mDrawing.drawOval(mDrawing.start, point);
                } else if(toolSelection==Drawing.DRAWING_TYPE.ARROW) {
                    drawDirectedArrow(point);
                } else if(toolSelection==Drawing.DRAWING_TYPE.FREE_FORM_ARROW) {
                    drawFreeFormArrow(point);
                } else if(toolSelection==Drawing.DRAWING_TYPE.ANGLE) {
                    drawAngle(point);
                }
                // Only accepted moves advance the anchor, so the threshold is measured from the
                // last accepted point, not the last event.
                mX = x;
                mY = y;
            }
        }
    }

    private void touch_up(float x, float y) {
        if(isDrawingOn && isPainting) {
            if (drawingMoved) {
                // The end comes from the last accepted point (mX, mY), not the lift point, so the
                // stored end matches where the path was last drawn.
                drawingEnded(mX, mY);
                if (toolSelection == Drawing.DRAWING_TYPE.FREE_FORM) {
                    getDrawingPath().lineTo(mX, mY);
                } else if (toolSelection == Drawing.DRAWING_TYPE.RECTANGLE || toolSelection ==
                        Drawing.DRAWING_TYPE.CIRCLE) {
                    // Runs after drawingEnded has replaced the end, so it works from the final
                    // corners.
                    mDrawing.calculateCenter();
                }
                // A finished angle stays selected, so a following drag that starts on one of its
                // handles reshapes it instead of starting a new drawing.
                if(mDrawing.drawingType==Drawing.DRAWING_TYPE.ANGLE) {
                    mSelectedDrawing = mDrawing;
                    mSelectedDrawing.isSelected = true;
                    isSelectionMode = true;
                }
                saveCurrentDrawing();
            } else {
                // With no accepted move this was a tap: the armed stroke is dropped and the tap
                // may select a drawing under it.
                resetCurrentDrawing();
                if (isDrawingSelectionMade(x, y)) {
                    Log.d(TAG, "Selection Made");
                }
            }
        }
    }

    private void touch_cancel() {
        removeDrawingSelection();
        resetCurrentDrawing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets events pass on while drawing is off.
        if(!isDrawingOn)
            return false;

        // A second finger ends drawing mode at once: the owner is told, the stroke in progress is
        // dropped and false is returned so the gesture is not consumed here.
        if(event.getPointerCount() > 1) {
            setDrawingOn(false);
            if (drawingViewEventListener != null) {
                drawingViewEventListener.gaveUPDrawing();
            }
            Log.d(TAG, "Invalidate the gesture!!");
            touch_cancel();
            invalidate();
            return false;
        }

        // The detector sees each event before the handlers below, so on a tap's ACTION_UP its
        // selection test runs before touch_up's own.
        mTapGestureDetector.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        // At a total scale of 2, a touch at (300,200) is handled as (150,100), matching how
        // drawings are stored.
        float actualX = x / scaleFactor();
        float actualY = y / scaleFactor();
        if(toolSelection == DRAWING_TYPE.ERASER) {
            handleDeleteTouchEvent(event, actualX, actualY);
        } else {
            handleDrawingTouchEvent(event, actualX, actualY);
        }

        return true;
    }

    private void handleDeleteTouchEvent(MotionEvent event, float x, float y) {
        // Hits are tested when the finger goes down, so one tap deletes one drawing. Only the
        // first drawing in list order whose cross contains the point is deleted.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Drawing deletionDrawing = null;
                for (Drawing drawing : allDrawings) {
                    Drawing crossDrawing = drawing.getDeletionCross();
                    if (crossDrawing == null) continue;
                    if (crossDrawing.isTouchOnDrawing(x, y)) {
                        deletionDrawing = drawing;
                        break;
                    }
                }
                if (deletionDrawing == null) return;
                deleteDrawingInvokedAt(deletionDrawing);
            }
            break;
        }
    }

    private void handleDrawingTouchEvent(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(new DrawPoint(x, y));
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                touch_cancel();
                break;
        }
        // Every event repaints, so the live path drawn in onDraw follows the finger.
        invalidate();
    }

    private void startNewDrawing() {
        Log.d(TAG, "startNewDrawing().Drawings: " + allDrawings.size());
        // Per-stroke arrow state is reset so a new arrow keeps neither the previous stroke's
        // direction nor its saved path.
        isPainting = true;
        drawingMoved = false;
        drawingPathInclination = 0;
        backupFreeFormPathWithoutArrow = null;
    }

    private void drawingEnded(float x, float y) {
        // For an angle the lift point sets whichever handle was dragged, and a new angle, with no
        // handle grabbed, takes it as its center vertex; other shapes take it as their end.
        if(toolSelection == DRAWING_TYPE.ANGLE) {
            if(selectedPoint==DrawingPointType.NONE || selectedPoint==DrawingPointType.CENTER_DRAW_POINT) {
                mDrawing.center.x = x;
                mDrawing.center.y = y;
            } else if(selectedPoint==DrawingPointType.START_DRAW_POINT) {
                mDrawing.start.x = x;
                mDrawing.start.y = y;
            } else if(selectedPoint==DrawingPointType.END_DRAW_POINT) {
                mDrawing.end.x = x;
                mDrawing.end.y = y;
            }
        } else {
            mDrawing.end = new DrawPoint(x, y);
        }
    }

    private void saveCurrentDrawing() {
        // Rasterizes the finished path once; clearing mDrawing below stops onDraw from painting it
        // a second time.
        mCanvas.drawPath(getDrawingPath(), getDrawPaintForColor(mDrawing.color));
        allDrawings.add(mDrawing);
        drawingMoved = false;
        isPainting = false;
        mDrawing = null;
        // Fires whenever the list reaches exactly one entry, which includes the only drawing being
        // grabbed (taking it off the list) and saved again.
        if(drawingViewEventListener != null && allDrawings.size() == 1) {
            drawingViewEventListener.firstDrawingAdded();
        }
        Log.d(TAG, "saveCurrentDrawing().Drawings: " + allDrawings.size());
    }

    private void setupDrawingForUpdate(float x, float y) {
        if(mDrawing != null)
            return;
        selectedPoint = DrawingPointType.NONE;
        Log.d(TAG, "setupDrawingForUpdate");
        if(isSelectionMode) {
            // The handles are tested at the press (mX, mY), where a grab starts.
            DrawPoint modifiedCenter = detectTouchOnSelection(mX, mY);
            if(modifiedCenter == null) {
                createNewDrawing(new DrawPoint(mX, mY));
            } else {
                DrawPoint tempPoint;
                // Reshaping reuses the selected Drawing: it is taken off the list so redraws stop
                // painting its old shape, and its path is cleared for the move handlers to
                // rebuild.
                mDrawing = mSelectedDrawing;
                allDrawings.remove(mSelectedDrawing);
                getDrawingPath().reset();
                // Line-like shapes are drawn from start to the finger, so when the start handle is
                // grabbed start and end swap; the old end becomes the fixed anchor and the grabbed
                // corner follows. Angles skip this because drawAngle moves the handle named by
                // selectedPoint.
                if(toolSelection != Drawing.DRAWING_TYPE.ANGLE && mDrawing.start.equals(modifiedCenter)) {
                    tempPoint = mDrawing.end;
                    mDrawing.end = mDrawing.start;
                    mDrawing.start = tempPoint;
                }
            }
        } else {
            createNewDrawing(new DrawPoint(mX, mY));
        }

        drawingPathInclination = 0;
        backupFreeFormPathWithoutArrow = null;
        drawingMoved = true;
        isPainting = true;
        // Clears the highlight and repaints the bitmap, which now lacks a grabbed drawing since it
        // is off the list.
        removeDrawingSelection();
    }

    private DrawPoint detectTouchOnSelection(float x, float y) {
        if(!isSelectionMode || mSelectedDrawing == null || mSelectedDrawing.getSelectionPoints() == null)
            return null;
        int index = 0;
        for (Drawing selectionPoint : mSelectedDrawing.getSelectionPoints()) {
            if(selectionPoint.isTouchOnDrawing(x, y)) {
                // The handle's index picks the enum constant one past NONE, and the handle's
                // center is returned for comparison with the drawing's start.
                selectedPoint = DrawingPointType.values()[index+1];
                return selectionPoint.center;
            }
            index++;
        }
        return null;
    }

    private void createNewDrawing(DrawPoint start) {
        Log.d(TAG, "createNewDrawing().Drawings: " + allDrawings.size());
        // New drawings take the current tool and the shared current color.
        mDrawing = new Drawing(toolSelection, start);
        mDrawing.color = currentColor;
        getDrawingPath().moveTo(start.x, start.y);
    }

    private void resetCurrentDrawing() {
        Log.d(TAG, "resetCurrentDrawing().Drawings: " + allDrawings.size());
        if (mDrawing != null) {
            getDrawingPath().reset();
        }
        mDrawing = null;
        drawingMoved = false;
        isPainting = false;
        drawingPathInclination = 0;
        backupFreeFormPathWithoutArrow = null;
    }

    private void drawLine(DrawPoint end) {
        // Clearing the path on each move leaves only the segment from the start to the latest
        // point.
        getDrawingPath().reset();
        getDrawingPath().moveTo(mDrawing.start.x, mDrawing.start.y);
        getDrawingPath().lineTo(end.x, end.y);
    }

    double drawingPathInclination;
    Path backupFreeFormPathWithoutArrow;

    private void drawDirectedArrow(DrawPoint end) {
        drawLine(end);
        // The arrowhead is drawn at the end, turned by the angle between end and start.
        drawingPathInclination = Drawing.angleWithPlane(end.x, end.y, mDrawing.start.x, mDrawing.start.y);
        Drawing.drawArrowAtPoint(getDrawingPath(), end, drawingPathInclination);
    }

    private void drawAngle(DrawPoint end) {
        // The whole angle is rebuilt each move: the dragged handle, or the center for a new angle,
        // moves to the finger, then the path runs start, center, end.
        getDrawingPath().reset();
        if(selectedPoint== DrawingPointType.START_DRAW_POINT) {
            mDrawing.start = end;
        } else if (selectedPoint== DrawingPointType.END_DRAW_POINT) {
            mDrawing.end = end;
        } else {
            mDrawing.center = end;
        }

        DrawPoint start = mDrawing.start;
        DrawPoint center = mDrawing.center;
        end = mDrawing.end;

        getDrawingPath().moveTo(start.x, start.y);
        getDrawingPath().lineTo(center.x, center.y);
        getDrawingPath().lineTo(end.x, end.y);
        // Handles, arc and value go into the bitmap rather than the path, so the bitmap is wiped
        // and repainted on every move before they are added.
        highlightCurrentDrawing();
        updateAngleValue(mDrawing);
    }

    private void updateAngleValue(Drawing drawing) {
        drawing.calculateAndDrawArcForAngle(mCanvas, getTextPaintForColor
                (drawing.color));
    }

    private void highlightCurrentDrawing() {
        cleanAndReDraw();
        mDrawing.highlightDrawingPoints(true);
        drawSelectionPoints(mDrawing);
    }

    private void drawFreeFormArrow(DrawPoint end) {
        // Going back to the path saved without an arrowhead drops the previous move's arrowhead
        // before the curve grows.
        if(backupFreeFormPathWithoutArrow != null)
            mDrawing.drawingPath = backupFreeFormPathWithoutArrow;
        float freeX = (end.x + mX) / 2;
        float freeY = (end.y + mY) / 2;
        end = new DrawPoint(freeX, freeY);
        getDrawingPath().quadTo(mX, mY, freeX, freeY);
        // A copy is kept before the arrowhead is added, for the next move to restore.
        backupFreeFormPathWithoutArrow = new Path(getDrawingPath());
        // The direction is updated only from a last segment of at least 6 units; a move from
        // (100,100) to (120,100) ends the curve at (110,100), a length of 10, so it updates.
        if(Math.sqrt(Math.pow(mX - freeX, 2)+ Math.pow(mY - freeY, 2)) >= 6)
            drawingPathInclination = Drawing.angleWithPlane(freeX, freeY, mX, mY);
        Drawing.drawArrowAtPoint(getDrawingPath(), end, drawingPathInclination);
    }

    private Path getDrawingPath() {
        return mDrawing.drawingPath;
    }

    /**
     * Changes the color for new drawings in every instance, since currentColor is static.
     */
    public void colorChanged(int color) {
        VideoDrawingView.currentColor = color;
        mPaint.setColor(currentColor);
    }

    public int getColor(){
        return currentColor;
    }

    @Override
    public void viewReOriented(float scaleFactor, int newWidth,
                               int newHeight) {
        // Factors multiply: reorientations by 0.5 and then 2 leave it at 1.
        orientationScaleFactor*=scaleFactor;
    }

    @Override
    public void viewSizeChanged(float scaleFactor , int newWidth,
                                int newHeight, float xOffset, float
                                        yOffset) {
        this.mScaleFactor = scaleFactor;
        // Follows the total zoom; only setDefaultPaint and setDeletePaintSettings read it, when
        // the paints are rebuilt.
        strokeWidth = 3*scaleFactor();
        invalidate();
    }

    private float scaleFactor() {
        return mScaleFactor * orientationScaleFactor;
    }

    public void setEraseMode(boolean shouldDeleteDrawings) {
        // Erase mode is entered only while drawing is on; otherwise any crosses are removed.
        if(shouldDeleteDrawings && isDrawingOn) {
            readyForDeletion();
            toolSelection = Drawing.DRAWING_TYPE.ERASER;
        } else {
            cancelDeletion();
        }
    }

    private void readyForDeletion() {
        // Crosses are painted onto the bitmap over each drawing; after this, reDrawAll repaints
        // them on each redraw while the tool is ERASER.
        if(mBitmap != null) {
            removeDrawingSelection();
            Log.d(TAG, "Resetting");
            for (Drawing drawing : allDrawings) {
                drawCross(drawing);
            }
            invalidate();
        }
    }

    private void cancelDeletion() {
        boolean shouldDraw = false;
        for(Drawing drawing : allDrawings) {
            // Cross paths are emptied rather than dropped, and the bitmap is repainted only if
            // some drawing had one.
            if(drawing.getDeletionCross() != null) {
                drawing.getDeletionCross().drawingPath.reset();
                shouldDraw = true;
            }
        }
        if(shouldDraw) {
            cleanAndReDraw();
        }
    }

    private void drawCross(Drawing drawing) {
        Drawing deletionCross = drawing.getDeletionCross();
        mCanvas.drawPath(deletionCross.drawingPath, mDeletePaint);
    }

    private void deleteDrawingInvokedAt(Drawing drawing) {
        Log.d(TAG, "Delete().Drawings: " + allDrawings.size());
        if(drawing != null)
            allDrawings.remove(drawing);
        if(drawingViewEventListener != null && allDrawings.size() == 0) {
            drawingViewEventListener.allDrawingsCleared();
        }
        Log.d(TAG, "After Delete().Drawings: " + allDrawings.size());
        // Repaints from the shortened list so the deleted drawing vanishes from the bitmap.
        cleanAndReDraw();
    }

    private void clearAllDrawings() {
        // Without a bitmap the call does nothing, so the list is kept as well.
        if(mBitmap != null) {
            Log.d(TAG, "clearAllDrawings");
            mBitmap.eraseColor(Color.TRANSPARENT);
            allDrawings.clear();
            if(drawingViewEventListener != null && allDrawings.size() == 0) {
                drawingViewEventListener.allDrawingsCleared();
            }
            invalidate();
        }
    }

    private void cleanAndReDraw() {
        // The bitmap must exist here.
        mBitmap.eraseColor(Color.TRANSPARENT);
        reDrawAll();
    }

    private void reDrawAll() {
        // Each drawing is repainted in its own color through the shared paint, plus crosses in
        // erase mode, otherwise handles for a selected drawing, and the arc and value for every
        // angle.
        for (Drawing drawing : allDrawings) {
            mCanvas.drawPath(drawing.drawingPath, getDrawPaintForColor(drawing.color));
            if(toolSelection == DRAWING_TYPE.ERASER) {
                drawCross(drawing);
            } else if(drawing.isSelected) {
                drawSelectionPoints(drawing);
            }
            if(drawing.drawingType == DRAWING_TYPE.ANGLE) {
                updateAngleValue(drawing);
            }
        }
        invalidate();
    }

    private void drawSelectionPoints(Drawing drawing) {
        // Each handle is painted in its own color.
        for (Drawing selectionPointDrawing : drawing.getSelectionPoints()) {
            mCanvas.drawPath(selectionPointDrawing.drawingPath, getDrawPaintForColor(selectionPointDrawing.color));
        }
    }

    private static final String SIZE_TAG = TAG + ".size()";
    private static final String TOUCH_TAG = TAG+".touch";

    /**
     *
     * @param x x-coordinate of screen touched
     * @param y y-coordinate of screen touched
     * @return true if a drawing is present on the selected position on the screen, false otherwise
     */
    public boolean doesDrawingViewNeedAttention(float x, float y) {
        // The point must be in unscaled units, as TapGestureListener passes it. A hit selects that
        // drawing; a miss while drawing outside erase mode drops the selection and tells the owner
        // drawing was given up.
        boolean needAttention = false;
        if(isDrawingSelectionMade(x, y)) {
            needAttention = true;
        } else if(isDrawingOn() && toolSelection != Drawing.DRAWING_TYPE.ERASER) {
            Log.d(TOUCH_TAG, "Turn off the selections as drawing unselected");
            removeDrawingSelection();
            if (drawingViewEventListener != null) {
                drawingViewEventListener.gaveUPDrawing();
            }
        }
        Log.d(TOUCH_TAG, "doesDrawingViewNeedAttention:needsAttention: "+ needAttention);
        return needAttention;
    }

    /**
     *
     * @param x x-coordinate of screen touched
     * @param y y-coordinate of screen touched
     * @return true if a drawing is present on the selected position on the screen, false otherwise
     */
    public boolean isDrawingSelectionMade(float x, float y) {
        // The first drawing in list order that contains the point wins and is selected as a side
        // effect.
        for (Drawing drawing : allDrawings) {
            if (drawing.isTouchOnDrawing(x, y)) {
                selectDrawing(drawing);
                return true;
            }
        }
        return false;
    }

    public void selectDrawing(Drawing drawing) {
        removeDrawingSelection();
        // Looks the tool up by the type's name, so each drawing type needs a DRAWING_TOOL constant
        // of the same name or valueOf throws IllegalArgumentException.
        DRAWING_TOOL tool = DRAWING_TOOL.valueOf(drawing.drawingType.toString());
        if(drawingViewEventListener != null)
            drawingViewEventListener.selectedDrawing(tool, drawing.color);
        // The tapped drawing's color and type become current, so a stroke started now matches it.
        colorChanged(drawing.color);
        toolSelection = drawing.drawingType;
        drawing.highlightDrawingPoints(true);
        mSelectedDrawing = drawing;
        isSelectionMode = true;
        cleanAndReDraw();
    }

    private Drawing mSelectedDrawing;
    private ArrayList<Drawing> allDrawings = new ArrayList<>();

    private boolean isSelectionMode = false;

    private void removeDrawingSelection() {
        if(mSelectedDrawing != null) {
            mSelectedDrawing.highlightDrawingPoints(false);
            mSelectedDrawing = null;
            isSelectionMode = false;
            cleanAndReDraw();
        }
        // An angle in progress has its handles and label on the bitmap, so the bitmap is repainted
        // without them.
        if(mDrawing != null && mDrawing.drawingType==Drawing.DRAWING_TYPE.ANGLE) {
            cleanAndReDraw();
        }
    }

    @Override
    public void clearDrawings() {
        clearAllDrawings();
    }

    @Override
    public void changedDrawingTool(DrawingWidget.DRAWING_TOOL selection) {
        DRAWING_TYPE previousTool = toolSelection;
        // Tool NONE turns drawing off and drops any selection; any other tool turns it on.
        if(selection == DRAWING_TOOL.NONE) {
            setDrawingOn(false);
            removeDrawingSelection();
        } else {
            setDrawingOn(true);
        }
        // Maps by name, so every DRAWING_TOOL needs a DRAWING_TYPE of the same name. Entering
        // ERASER paints crosses; leaving it clears them.
        toolSelection = DRAWING_TYPE.valueOf(selection.toString());
        if(toolSelection == DRAWING_TYPE.ERASER) {
            setEraseMode(true);
        } else if(previousTool == DRAWING_TYPE.ERASER) {
            setEraseMode(false);
        }
    }

    @Override
    public void changedDrawingColor(int newColor) {
        // Picking a color also turns drawing on, falling back to free-form strokes when no shape
        // tool or the eraser was active.
        setDrawingOn(true);
        if(toolSelection == DRAWING_TYPE.NONE || toolSelection == DRAWING_TYPE.ERASER)
            toolSelection = DRAWING_TYPE.FREE_FORM;
        colorChanged(newColor);
    }

    /**
     * Otto calls this for each DrawingWidgetEvent posted on a bus the view is registered with; the
     * three known types go to the same handlers the listener callbacks use, and other types are
     * ignored.
     */
    @Subscribe
    public void drawingWidgetEventReceived(DrawingWidgetEvent event) {
        Log.d(TAG, "PaintView Received Message: "+event);
        if(event.eventType == DrawingWidgetEvent.COLOR_CHANGE_EVENT) {
            changedDrawingColor(event.color);
        }
        else if(event.eventType == DrawingWidgetEvent.TOOL_CHANGE_EVENT)
            changedDrawingTool(event.tool);
        else if(event.eventType == DrawingWidgetEvent.CLEAR_ALL_EVENT) {
            clearAllDrawings();
        }
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Drawings are kept unscaled, so the tap is divided by the zoom as in onTouchEvent.
            return doesDrawingViewNeedAttention(e.getX() / scaleFactor(), e.getY() / scaleFactor());
        }
    }

}
