/*
 * Lets the user pick a date range for filtering, either from three presets (yesterday, past week,
 * past month) that report at once, or from start and end rows that open a nested date picker and
 * are confirmed with a save row. Every listener writes into one shared DateFilterObject, passes it
 * to the Callback and then pops this fragment off the back stack. newInstance is the path that
 * supplies the callback and the starting filter. The inner DatePickerFragment shows a system
 * DatePickerDialog seeded with a time and hands the chosen date back through its own callback.
 */
package com.quataza.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.production.R;
import com.quataza.app.utils.DateFilterObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateChooserFragment extends Fragment {

    public static final String TAG = "DateChooserFragment";

    private LinearLayout mYesterday;
    private LinearLayout mPastWeek;
    private LinearLayout mPastMonth;
    private TextView mStartDate;
    private TextView mEndDate;
    private TextView mSaveRange;
    private LinearLayout mStartLayout;
    private LinearLayout mEndLayout;

    private Callback mCallback;
    /**
     * Default filter, replaced in newInstance by the caller's object; if that is null,
     * onCreateView builds a fresh one in its else branch.
     */
    private DateFilterObject mDateFilterObject = new DateFilterObject(DateFilterObject.DateType.PASTRANGE);

    /**
     * Set when the view is torn down and consumed in onCreateAnimation, so the first entering
     * transition after the view is rebuilt uses the "nothing" animation.
     */
    private boolean viewsHaveBeenDestroyed;

    public interface Callback {
        public void dateRangeSelected(DateFilterObject dateFilterObject);
    }

    public static DateChooserFragment newInstance(DateFilterObject dateFilterObject, DateChooserFragment.Callback callback) {
        DateChooserFragment fragment = new DateChooserFragment();
        // The callback and filter live only in fields and are not put in a Bundle, so retaining
        // the instance is what keeps them across configuration changes.
        fragment.setRetainInstance(true);
        fragment.setHasOptionsMenu(true);
        fragment.setDateFilterObject(dateFilterObject);
        fragment.setCallback(callback);
        return fragment;
    }

    private void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void setDateFilterObject(DateFilterObject dateFilterObject) {
        mDateFilterObject = dateFilterObject;
    }

    public DateChooserFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_date_picker, container, false);

        mYesterday = (LinearLayout) root.findViewById(R.id.yesterday);
        mPastWeek = (LinearLayout) root.findViewById(R.id.last_week);
        mPastMonth = (LinearLayout) root.findViewById(R.id.last_month);
        mStartDate = (TextView) root.findViewById(R.id.starting_date);
        mEndDate = (TextView) root.findViewById(R.id.ending_date);
        mSaveRange = (TextView) root.findViewById(R.id.save_range);
        mStartLayout = (LinearLayout) root.findViewById(R.id.start_layout);
        mEndLayout = (LinearLayout) root.findViewById(R.id.end_layout);

        // Holds today at 00:00:00 and is shared by the three preset listeners. The week and month
        // listeners move it in place, so later taps start from the moved value.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int year = calendar.get(Calendar.YEAR);
        calendar.set(year, month, day, 0, 0, 0);

        mYesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelected();
                mYesterday.setSelected(true);
                mDateFilterObject.type = DateFilterObject.DateType.YESTERDAY;
                // With today's midnight at T, the range runs from T minus 86,400,000 ms to T.
                mDateFilterObject.startDate = calendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS;
                mDateFilterObject.endDate = calendar.getTimeInMillis();

                mCallback.dateRangeSelected(mDateFilterObject);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mPastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelected();
                mPastWeek.setSelected(true);
                mDateFilterObject.type = DateFilterObject.DateType.LASTWEEK;

                // Moves back to the locale's first day of this week. For example, with Sunday
                // first and today a Wednesday, the end is this Sunday's midnight and the start is
                // the Sunday before, which covers the previous full week.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                mDateFilterObject.startDate = calendar.getTimeInMillis() - DateUtils.WEEK_IN_MILLIS;
                mDateFilterObject.endDate = calendar.getTimeInMillis();

                mCallback.dateRangeSelected(mDateFilterObject);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mPastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelected();
                mPastMonth.setSelected(true);
                mDateFilterObject.type = DateFilterObject.DateType.LASTMONTH;

                // Uses the first of the current month as the end, then steps one month back for
                // the start. From March 15 this gives Feb 1 00:00 to Mar 1 00:00, and Calendar.add
                // rolls January back into the previous year.
                calendar.set(year, month, 1, 0, 0, 0);
                mDateFilterObject.endDate = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, -1);
                mDateFilterObject.startDate = calendar.getTimeInMillis();

                mCallback.dateRangeSelected(mDateFilterObject);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the picker with the current start. The callback only stores the start and
                // updates the label; nothing is reported until save is tapped.
                showDatePicker(new DatePickerFragment.DatePickerCallback() {
                    @Override
                    public void setDatePicker(int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        // The range starts at midnight of the picked day. The month is 0-based,
                        // hence month + 1 in the label.
                        cal.set(year, month, day, 0, 0, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        long startDate = cal.getTimeInMillis();

                        mDateFilterObject.startDate = startDate;
                        mStartDate.setText(String.format("%02d", month + 1) + "/" + String.format("%02d", day) + "/" + year);
                    }
                }, mDateFilterObject.startDate);

            }
        });

        // Seeds the picker with the current end. The stored value is the last millisecond of the
        // chosen day, so an end on the same day as the start still passes the save check.
        mEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(new DatePickerFragment.DatePickerCallback() {
                    @Override
                    public void setDatePicker(int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        // The range ends with the last millisecond of the picked day.
                        cal.set(year, month, day, 23, 59, 59);
                        cal.set(Calendar.MILLISECOND, 999);
                        long endDate = cal.getTimeInMillis();

                        mDateFilterObject.endDate = endDate;
                        mEndDate.setText(String.format("%02d", month + 1) + "/" + String.format("%02d", day) + "/" + year);
                    }
                }, mDateFilterObject.endDate);
            }
        });

        mSaveRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A value of 0 counts as unset. Equal start and end are accepted; only a start
                // later than the end is rejected.
                if(mDateFilterObject.startDate == 0 || mDateFilterObject.endDate == 0 || mDateFilterObject.startDate > mDateFilterObject.endDate){
                    Toast.makeText(getActivity(),"End date has to be after start date.",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The type is overwritten to PASTRANGE even if a preset was highlighted before
                // custom dates were chosen.
                mDateFilterObject.type = DateFilterObject.DateType.PASTRANGE;
                mCallback.dateRangeSelected(mDateFilterObject);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Used only for the initial labels; dates picked later are shown in a numeric
        // month/day/year form instead.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");

        // Restores the highlight from the supplied type. PASTRANGE falls to default, so no preset
        // is marked, but both labels still show the stored dates.
        if (mDateFilterObject != null && mDateFilterObject.type != null) {
            resetSelected();
            switch (mDateFilterObject.type) {
                case YESTERDAY:
                    mYesterday.setSelected(true);
                    break;
                case LASTWEEK:
                    mPastWeek.setSelected(true);
                    break;
                case LASTMONTH:
                    mPastMonth.setSelected(true);
                    break;
                default:
                    break;
            }

            mStartDate.setText(formatter.format(mDateFilterObject.startDate));
            mEndDate.setText(formatter.format(mDateFilterObject.endDate));
        } else {
            // Gives the pickers defaults of yesterday and now to open on, while the labels prompt
            // for a choice.
            mDateFilterObject = new DateFilterObject();
            mDateFilterObject.startDate = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            mDateFilterObject.endDate = System.currentTimeMillis();
            mEndDate.setText("Select Date");
            mStartDate.setText("Select Date");
        }

        return root;
    }

    /**
     * Clears all three preset highlights so that only the row set afterwards appears selected.
     */
    private void resetSelected() {
        mYesterday.setSelected(false);
        mPastWeek.setSelected(false);
        mPastMonth.setSelected(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns off the drawer indicator and shows the up arrow; onOptionsItemSelected then treats
        // home as a pop back.
        if (getActivity().getActionBar() != null) {
            if (getActivity() instanceof CentralActivity) {
                ((CentralActivity) getActivity()).getDrawer().setDrawerIndicatorEnabled(false);
            }
            getActivity().getActionBar().setTitle("Date to Filter");
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A dialog wrapper that turns a millisecond time into the year, month and day defaults of a
     * DatePickerDialog and forwards the chosen date to DatePickerCallback.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        public interface DatePickerCallback {
            public void setDatePicker(int year, int month, int day);
        }

        /**
         * Stays 0 if setCurrentTime is never called, in which case the picker opens on the epoch
         * date.
         */
        private long currentTime;
        private DatePickerCallback datePickerCallback;

        public void setCurrentTime(long time) {
            currentTime = time;
        }

        public void setCallback(DatePickerCallback callback) {
            datePickerCallback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given time as the default date in the picker
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month is passed on 0-based, just as DatePickerDialog reports it.
            datePickerCallback.setDatePicker(year, month, day);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The callback is held only in a field, so a dialog that the fragment manager
            // recreates comes back without it. Dismissing it here keeps onDateSet from reaching a
            // null callback.
            if (datePickerCallback == null) {
                this.dismiss();
            }
        }

    }

    /**
     * Showing through the child fragment manager ties the dialog's lifetime to this fragment.
     */
    private void showDatePicker(DatePickerFragment.DatePickerCallback callBack, long refTime) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setCurrentTime(refTime);
        fragment.setCallback(callBack);
        fragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Hides the apply item while this screen is shown. The item must already be in the menu,
        // because findItem's result is used without a check.
        menu.findItem(R.id.action_apply).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only an entering transition right after onDestroyView skips animation. For example,
        // returning from the back stack gives enter=true with the flag set, which loads the
        // "nothing" animation; the flag is then cleared for later transitions.
        boolean shouldNotAnimate = (enter && viewsHaveBeenDestroyed);
        viewsHaveBeenDestroyed = false;
        return shouldNotAnimate ? AnimationUtils.loadAnimation(getActivity(), R.anim.nothing) : super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewsHaveBeenDestroyed = true;
    }
}
