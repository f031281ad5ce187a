/*
 * A collapsible drawing toolbar for the video player. A toggle button opens a drawer of color and
 * tool buttons. Picking a tool or color records an analytics event, updates the selection,
 * collapses or toggles the drawer and tells the registered DrawingToolListener. The chosen tool is
 * kept per instance in toolSelection, while the color is a static shared by every instance; both
 * decide what the toggle button shows once the drawer is closed. isDrawerOpen is set first in
 * openDrawer and closeDrawer, and it decides whether Clear All appears, which happens only with
 * the eraser chosen and the drawer closed.
 */
package com.quataza.app.widgets.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quataza.app.analytics.Analytics;
import com.quataza.app.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingWidget extends RelativeLayout {

	/**
	 * Tool choices; NONE means no drawing tool is active, and it makes the toggle button show its
	 * default draw icon.
	 */
	public static enum DRAWING_TOOL {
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
	 * Callbacks the widget fires from its button handlers; the widget holds at most one listener,
	 * replaced by setDrawingToolListener.
	 */
	public interface DrawingToolListener {
		
		/**
		 * Called from changeTool after the drawer closes, including with NONE when drawing ends or
		 * after Clear All.
		 */
		public void changedDrawingTool(DRAWING_TOOL tool);
		/**
		 * Called only from clearAll, and only while the eraser is the selected tool.
		 */
		public void clearDrawings();
        /**
         * Receives the new color from changeColor; when that call also moves the tool from NONE or
         * ERASER to FREE_FORM, this is the only callback fired.
         */
        public void changedDrawingColor(int color);
	}

	protected static final String TAG = DrawingWidget.class.getSimpleName();

    @BindView(R.id.red_color) ImageButton redButton;
    @BindView(R.id.green_color) ImageButton greenButton;
    @BindView(R.id.yellow_color) ImageButton yellowButton;

    @BindView(R.id.cirle_tool) ImageButton circleButton;
    @BindView(R.id.rectangle_tool)ImageButton rectangleButton;
    @BindView(R.id.line_tool) ImageButton lineButton;
    @BindView(R.id.arrow_tool) ImageButton arrowButton;
    @BindView(R.id.free_draw_tool) ImageButton freeFormButton;
    @BindView(R.id.arrow_free_draw_tool) ImageButton freeArrowButton;
    @BindView(R.id.angle_tool) ImageButton angleButton;

    @BindView(R.id.eraser_tool) ImageButton eraserButton;
    @BindView(R.id.clear_all_button) Button clearAllButton;

    @BindView(R.id.drawing_close) ImageButton closeButton;
    @BindView(R.id.drawing_toggle) ImageButton toggleButton;

    @BindView(R.id.blank1) View blankButton1;
    @BindView(R.id.blank2) View blankButton2;
    @BindView(R.id.blank3) Button blankButton3;
    
	/**
	 * Static, so one color is shared by every DrawingWidget and outlives any single widget; the
	 * static block below gives it its starting value.
	 */
	private static int currentColor; //default to red
	/**
	 * Read by drawerToggle and updateClearAllButton, so it must be updated before either of them
	 * runs.
	 */
	boolean isDrawerOpen = false;
	DrawingToolListener drawingToolListener;
	DRAWING_TOOL toolSelection = DRAWING_TOOL.NONE;
	
	/**
	 * Views shown and enabled only while the drawer is open; filled once in init.
	 */
	List<View> actionButtons;
	/**
	 * Views disabled once in init; clearAllButton is the only one that showClearAllButton later
	 * re-enables.
	 */
	List<View> blankButtons;
	
	/**
	 * GONE also removes the view from layout, so hidden drawer buttons take no space, unlike the
	 * INVISIBLE used for Clear All.
	 */
	static final ButterKnife.Action<View> DISAPPEAR = new ButterKnife.Action<View>() {
		@Override public void apply(View view, int index) {
			view.setVisibility(RelativeLayout.GONE);
		}
	};
	
	static final ButterKnife.Action<View> APPEAR = new ButterKnife.Action<View>() {
		@Override public void apply(View view, int index) {
			view.setVisibility(RelativeLayout.VISIBLE);
		}
	};
	
	static final ButterKnife.Action<View> DISABLE = new ButterKnife.Action<View>() {
		@Override public void apply(View view, int index) {
			view.setEnabled(false);
		}
	};
	
	static final ButterKnife.Action<View> ENABLE = new ButterKnife.Action<View>() {
		@Override public void apply(View view, int index) {
			view.setEnabled(true);
		}
	};
	
	static {
		currentColor = Color.RED;
	}
	
	public DrawingWidget(Context context) {
		super(context);
		init(context);
	}

	public DrawingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DrawingWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setDrawingToolListener(DrawingToolListener drawingToolListener) {
		this.drawingToolListener = drawingToolListener;
	}

    /**
     * The three color handlers pass the same Color constants that init paints on the buttons and
     * that getStringForToolColor recognizes.
     */
    @OnClick(R.id.red_color)
    public void changeToRed() {
        changeColor(Color.RED);
    }

    @OnClick(R.id.green_color)
    public void changeToGreen() {
        changeColor(Color.GREEN);
    }

    @OnClick(R.id.yellow_color)
    public void changeToYellow() {
        changeColor(Color.YELLOW);
    }

    /**
     * Each tool handler only routes its enum value through changeTool.
     */
    @OnClick(R.id.eraser_tool)
    public void changeToEraser() {
        changeTool(DRAWING_TOOL.ERASER);
    }

    @OnClick(R.id.line_tool)
    public void changeToLine() {
        changeTool(DRAWING_TOOL.LINE);
    }

    @OnClick(R.id.free_draw_tool)
    public void changeToFreeForm() {
        changeTool(DRAWING_TOOL.FREE_FORM);
    }

    @OnClick(R.id.cirle_tool)
    public void changeToCircle() {
        changeTool(DRAWING_TOOL.CIRCLE);
    }

    @OnClick(R.id.rectangle_tool)
    public void changeToRectangle() {
        changeTool(DRAWING_TOOL.RECTANGLE);
    }

    @OnClick(R.id.arrow_free_draw_tool)
    public void changeToArrowFreeDraw() {
        changeTool(DRAWING_TOOL.FREE_FORM_ARROW);
    }

    @OnClick(R.id.arrow_tool)
    public void changeToArrowLine() {
        changeTool(DRAWING_TOOL.ARROW);
    }

    @OnClick(R.id.angle_tool)
    public void changeToAngle() {
        changeTool(DRAWING_TOOL.ANGLE);
    }

	/**
	 * Shared by all three constructors; inflation and binding must come before any bound field is
	 * touched.
	 */
	private void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.player_drawing_widget, this);
		ButterKnife.bind(this);

        // Configure color tools.
        redButton.setBackgroundColor(Color.RED);
        yellowButton.setBackgroundColor(Color.YELLOW);
        greenButton.setBackgroundColor(Color.GREEN);

        //Show these icons when drawing is enabled for the user
        actionButtons = new ArrayList<View>();
        actionButtons.add(redButton);
        actionButtons.add(yellowButton);
        actionButtons.add(greenButton);
        actionButtons.add(circleButton);
        actionButtons.add(rectangleButton);
        actionButtons.add(lineButton);
        actionButtons.add(arrowButton);
        actionButtons.add(eraserButton);
        actionButtons.add(freeArrowButton);
        actionButtons.add(freeFormButton);
        actionButtons.add(angleButton);
        actionButtons.add(closeButton);
        actionButtons.add(blankButton3);

        blankButtons = new ArrayList<View>();
        blankButtons.add(blankButton1);
        blankButtons.add(blankButton2);
        blankButtons.add(clearAllButton);

		// Leaves the placeholders, and Clear All until showClearAllButton runs, unable to take
		// taps.
		ButterKnife.apply(blankButtons, DISABLE);

		//Bottom text
		clearAllButton.setBackgroundColor(Color.RED);
		clearAllButton.setText("Clear All");
		clearAllButton.setTextColor(Color.WHITE);
		clearAllButton.setTextSize(15);
		// INVISIBLE keeps its space in the layout; the closeDrawer call below settles its real
		// state through updateClearAllButton.
		clearAllButton.setVisibility(View.INVISIBLE);
		
		// Starts collapsed: with toolSelection still NONE, this gives the default toggle look,
		// hides the action buttons and shows blankButton1.
		closeDrawer();
	}
	
	//changes active color
	public void changeColor(int color) {
        // The record includes the color before the change, so it has to be built before
        // currentColor is assigned.
        Map<String, String> params = new HashMap<>();
        params.put("Previous Color", getStringForToolColor(currentColor));
        params.put("New Color", getStringForToolColor(color));
        params.put("Current Tool", toolSelection.toString());
        Analytics.logEvent("VideoToolColorSelected", params);

		currentColor = color;
		// A color with no drawing tool falls back to freehand; for example, with tool NONE,
		// tapping green sets currentColor to GREEN and the tool to FREE_FORM.
		if(toolSelection == DRAWING_TOOL.NONE || toolSelection == DRAWING_TOOL.ERASER) {
			toolSelection = DRAWING_TOOL.FREE_FORM;
		}
		// Toggles rather than closes. Color buttons are visible only with the drawer open, so this
		// normally collapses it; for example, with tool LINE, tapping yellow leaves the line icon
		// on a yellow toggle. Called while the drawer is closed, it opens it instead.
		drawerToggle();
		Log.d(TAG, "Changed to Color:" + currentColor);
		drawingToolListener.changedDrawingColor(currentColor);
	}
	
	//changes the active tool for drawing functionality
	public void changeTool(DRAWING_TOOL drawingTool) {

        Map<String, String> params = new HashMap<>();
        params.put("Last Tool", toolSelection.toString());
        params.put("Selected Tool", drawingTool.toString());
        params.put("Tool Color", getStringForToolColor(currentColor));
        Analytics.logEvent("VideoToolSelected", params);

		// Set before closeDrawer, which reads toolSelection for the toggle icon and for Clear All.
		toolSelection = drawingTool;
		closeDrawer();
		Log.d(TAG, "Tool Changed to:" + drawingTool);
		drawingToolListener.changedDrawingTool(drawingTool);
	}

    @OnClick(R.id.drawing_close)
	public void endDrawing() {
		Log.d(TAG, "End drawing");
		changeTool(DRAWING_TOOL.NONE);
	}

    @OnClick(R.id.drawing_toggle)
	public void drawerToggle() {
		Log.d(TAG, "Toggle the drawer");
		if(isDrawerOpen) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	public void openDrawer() {
		Log.d(TAG, "Opening the drawer");
		// Set before updateClearAllButton, which always hides Clear All while the drawer is open.
		isDrawerOpen = true;
		updateClearAllButton();
		changeButtonState(true);
        // While the drawer is open, the toggle shows the default draw icon whatever tool is
        // chosen.
        setToggleButtonToDefault();
	}

	public void closeDrawer() {
		Log.d(TAG, "Closing the drawer");
		isDrawerOpen = false;
		updateToggleButton();
		updateClearAllButton();
		changeButtonState(false);
	}
	
	//Shows or hides the drawer's action buttons
	private void changeButtonState(boolean show) {

		if (!show) {
			ButterKnife.apply(actionButtons, DISAPPEAR);
			ButterKnife.apply(actionButtons, DISABLE);
			// blankButton1 fills the slot while the drawer is closed and is removed from layout
			// when it opens.
			blankButton1.setVisibility(View.VISIBLE);
		}
		else {
			ButterKnife.apply(actionButtons, APPEAR);
			ButterKnife.apply(actionButtons, ENABLE);
			blankButton1.setVisibility(View.GONE);
		}
	}

    private void setToggleButtonToDefault() {
        toggleButton.setBackgroundColor(getResources().getColor(R.color.semitransparent));
        toggleButton.setImageResource(R.drawable.ic_video_player_draw);
    }
	
	private void updateToggleButton() {

        if (toolSelection == DRAWING_TOOL.NONE) {
            setToggleButtonToDefault();
        } else {
            // With the eraser, the background stays as last set; since openDrawer resets it,
            // picking the eraser from the open drawer leaves the semitransparent default.
            if (toolSelection != DRAWING_TOOL.ERASER) {
                //Set background to the currently selected color as long as we are not the eraser
                toggleButton.setBackgroundColor(currentColor);
            }
            setToggleButtonToTool(toolSelection);
        }
	}

    private void setToggleButtonToTool(DRAWING_TOOL tool) {
        int toolIconRes;
        switch (tool) {
            case FREE_FORM:
                toolIconRes = R.drawable.ic_video_player_free_draw;
                break;
            case LINE:
                toolIconRes = R.drawable.ic_video_player_line;
                break;
            case CIRCLE:
                toolIconRes = R.drawable.ic_video_player_circle;
                break;
            case RECTANGLE:
                toolIconRes = R.drawable.ic_video_player_rectangle;
                break;
            case ARROW:
                toolIconRes = R.drawable.ic_video_player_line_arrow;
                break;
            case FREE_FORM_ARROW:
                toolIconRes = R.drawable.ic_video_player_free_draw_arrow;
                break;
            case ANGLE:
                toolIconRes = R.drawable.ic_video_player_angle;
                break;
            case ERASER:
                toolIconRes = R.drawable.ic_video_player_eraser;
                break;
            // Reached only for NONE, giving the default draw icon.
            default:
                toolIconRes = R.drawable.ic_video_player_draw;
                break;
        }

        toggleButton.setImageResource(toolIconRes);
    }
	
	//Clear All button functionality
	private void updateClearAllButton() {
		// For example, eraser chosen and drawer closed shows Clear All, and opening the drawer
		// hides it again.
		if(toolSelection == DRAWING_TOOL.ERASER && !isDrawerOpen) {
			showClearAllButton();
		} else {
			hideClearAllButton();
		}
	}
	
	private void hideClearAllButton() {
		clearAllButton.setVisibility(View.INVISIBLE);
		clearAllButton.setEnabled(false);
	}
	
	private void showClearAllButton() {
		clearAllButton.setVisibility(View.VISIBLE);
		clearAllButton.setEnabled(true);
	}

    @OnClick(R.id.clear_all_button)
	public void clearAll() {
		// Taps are ignored unless the eraser is chosen; after clearing, NONE ends drawing,
		// collapses the drawer and so hides Clear All.
		if(toolSelection == DRAWING_TOOL.ERASER) {
			drawingToolListener.clearDrawings();
			changeTool(DRAWING_TOOL.NONE);
		}
	}

    /**
     * Names a color for analytics; any value other than GREEN or YELLOW, custom colors included,
     * is reported as RED.
     */
    private String getStringForToolColor(int color) {
        if (color == Color.GREEN) {
            return "GREEN";
        } else if (color == Color.YELLOW) {
            return "YELLOW";
        } else {
            return "RED";
        }
    }
}
