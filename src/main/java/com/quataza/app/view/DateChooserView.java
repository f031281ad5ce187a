/*
 * Shows a set of date-range buttons and a touch-catching area, and forwards each tap to one
 * callback. init, run from the constructor, inflates and binds the layout, then gives each button
 * a listener that passes a fixed DateChooserType. A tap on the touch catcher asks the callback to
 * remove the chooser instead. The callback is held in one field set through setCallback and is
 * read at click time, so it must be set before the first tap.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quataza.app.production.R;

public class DateChooserView extends LinearLayout {

    @BindView(R.id.past_alltime)
    public Button mAllTime;
    @BindView(R.id.yesterday)
    public Button mPast24Hours;
    @BindView(R.id.past_30_days)
    public Button mPast30Days;
    @BindView(R.id.specific_date)
    public Button mSpecificDate;

    @BindView(R.id.touch_catcher)
    public View mTouchCatcher;

    /**
     * Every click listener reads this field with no null check, so a tap before setCallback throws
     * a NullPointerException.
     */
    DateChooserViewCallBack mDateChooserCallBack;

    public DateChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_chooser_view, this);

        // Must run after inflate, because the listeners below are attached to the bound buttons.
        ButterKnife.bind(this);

        mAllTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateChooserCallBack.dateChoserItem(DateChooserType.ALL_TIME);
            }
        });

        mPast24Hours.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateChooserCallBack.dateChoserItem(DateChooserType.PAST_24_HOURS);
            }
        });

        mPast30Days.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateChooserCallBack.dateChoserItem(DateChooserType.PAST_60_DAYS);
            }
        });

        mSpecificDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateChooserCallBack.dateChoserItem(DateChooserType.SPECIFIC_DATE);
            }
        });

        // Taps on this view pick no value; they only ask the callback to remove the chooser.
        mTouchCatcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateChooserCallBack.removeDateChoser();
            }
        });

    }

    public void setCallback(DateChooserViewCallBack callback) { mDateChooserCallBack = callback; }



    /**
     * Values passed to dateChoserItem, one per button.
     */
    public enum DateChooserType {
        PAST_24_HOURS,
        PAST_60_DAYS,
        ALL_TIME,
        SPECIFIC_DATE
    }

    /**
     * Implemented by the owner of the chooser: removeDateChoser handles dismissal and
     * dateChoserItem receives the chosen range.
     */
    public interface DateChooserViewCallBack {
        void removeDateChoser();

        void dateChoserItem(DateChooserType dateChooserType);
    }


}
