/*
 * Lets the user edit three video filters (athlete, technique tag and date range) that are saved in
 * the "QuatazaPreferences" shared preferences, with every key prefixed by the host activity's
 * class name so each activity keeps its own set. onCreateView loads the saved filters into the
 * current fields and keeps the person and tag as a baseline. Chooser fragments pushed onto the
 * back stack report picks through the Callback methods, and tapping a chip clears that filter.
 * Every change rebuilds the chip row and invalidates the options menu, which re-decides whether
 * Apply is enabled. Apply writes all three filters back, raises an "is_filter_updated" flag and
 * pops this fragment.
 */
package com.quataza.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoTagDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.production.R;
import com.quataza.app.utils.DateFilterObject;
import com.quataza.app.view.TagItemView;

import java.text.SimpleDateFormat;

import org.apmem.tools.layouts.FlowLayout;

public class FilterOptionsFragment extends Fragment implements AthleteChooserFragment.Callback, DateChooserFragment.Callback, TechniqueChooserFragment.Callback {

    public static final String TAG = "FilterOptionsFragment";
    private FlowLayout mActiveFilterLayout;
    private RelativeLayout mFilterAthlete, mFilterTechnique, mFilterDate;
    private Person mOriginalPerson, mCurrentPerson;
    private VideoTag mCurrentVideoTag, mOriginalVideoTag;
    private DateFilterObject mCurrentDateFilterObject;
    private LinearLayout mFilterLayout;
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener;
    /**
     * Set by every date pick or date clear, even when the same choice is made again; only
     * updateSharedPrefs sets it back to false.
     */
    private boolean isDateFilterChanged = false;
    /**
     * Set in onDestroyView and read once by the next onCreateAnimation call, which clears it.
     */
    private boolean viewsHaveBeenDestroyed;

    public FilterOptionsFragment() {
    }

    public static FilterOptionsFragment newInstance() {
        FilterOptionsFragment fragment = new FilterOptionsFragment();
        return fragment;
    }

    /**
     * When the fragment is detached the prefix is empty, so reads and writes then use the bare key
     * names instead of the per-activity ones.
     */
    private String getActivityName() {
        String activityName = "";
        if(getActivity() != null) {
            activityName = getActivity().getClass().getName();
        }

        return activityName;
    }

    private void updateSharedPrefs() {
        SharedPreferences prefs = getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        String athleteGuId = prefs.getString(getActivityName() + "athlete_filter_guid", null);
        mCurrentPerson = PersonDAO.findPersonByGuId(getActivity().getContentResolver(), athleteGuId);

        String techTag = prefs.getString(getActivityName() + "tag_filter_tech", null);
        String sportTag = prefs.getString(getActivityName() + "tag_filter_sport", null);
        mCurrentVideoTag = VideoTagDAO.findVideoTag(getActivity().getContentResolver(), techTag, sportTag);

        mCurrentDateFilterObject = null;
        // -1 means no date filter. saveFilters writes -1 here whenever the date filter was
        // cleared.
        int type = prefs.getInt(getActivityName() + "date_filter_type", -1);
        if (type >= 0) {
            // The stored int is the enum ordinal written by saveFilters, so reordering the
            // DateType constants changes what already-saved values mean.
            DateFilterObject.DateType dateType = DateFilterObject.DateType.values()[type];
            mCurrentDateFilterObject = new DateFilterObject();
            mCurrentDateFilterObject.type = dateType;

            // The -1 defaults apply only when a key is missing. With a valid type, saveFilters has
            // also stored real start and end times.
            long startDate = prefs.getLong(getActivityName() + "date_start_time", -1);
            long endDate = prefs.getLong(getActivityName() + "date_end_time", -1);
            if (startDate == -1) {
                // With no saved start, the range starts one day (24 hours) before now.
                startDate = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            }
            // A missing end time means the range ends now.
            if (endDate == -1) {
                endDate = System.currentTimeMillis();
            }

            mCurrentDateFilterObject.endDate = endDate;
            mCurrentDateFilterObject.startDate = startDate;
        }

        // The date filter gets no baseline copy. Its changes are tracked through
        // isDateFilterChanged instead, which starts over with the saved filters.
        mOriginalPerson = mCurrentPerson;
        mOriginalVideoTag = mCurrentVideoTag;
        isDateFilterChanged = false;
    }

    /**
     * Each add method inserts its chip at index 0, so the final order reverses the call order.
     * With all three filters set, the date chip goes in first, the tag chip pushes it right, and
     * the athlete chip pushes both, giving athlete, tag, date.
     */
    private void updateFilters() {
        mActiveFilterLayout.removeAllViews();
        addDateTagView();
        addTagView();
        addAthleteTagView();

        // The whole filter section is hidden when no filter is active, rather than showing an
        // empty chip row.
        if (mActiveFilterLayout.getChildCount() == 0) {
            mFilterLayout.setVisibility(View.GONE);
        } else {
            mFilterLayout.setVisibility(View.VISIBLE);
        }
        // Forces onCreateOptionsMenu to run again so the Apply item reflects the new choices.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is created in onCreateView, which runs before onResume. It is registered
        // only while resumed and removed again in onPause.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
        updateFilters();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
        }
    }

    private void addDateTagView() {
        if (mCurrentDateFilterObject != null) {
            String tagText = null;
            final TagItemView tagItemView = new TagItemView(getActivity());
            // No default branch: a type outside these four leaves tagText null.
            switch (mCurrentDateFilterObject.type) {
                case YESTERDAY:
                    tagText = "Yesterday   ";
                    break;
                case LASTWEEK:
                    tagText = "Last Week   ";
                    break;
                case LASTMONTH:
                    tagText = "Last Month   ";
                    break;
                case PASTRANGE:
                    // A custom range shows both dates joined by " to ", which can be longer than
                    // one line, so two lines are allowed here.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                    tagText = sdf.format(mCurrentDateFilterObject.startDate) + " to " + sdf.format(mCurrentDateFilterObject.endDate);
                    tagItemView.mTagText.setMaxLines(2);
                    break;
            }

            tagItemView.mTagText.setText(tagText);
            tagItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetDateFilter();
                }
            });
            mActiveFilterLayout.addView(tagItemView, 0);
        }
    }

    private void addAthleteTagView() {
        if (mCurrentPerson != null) {
            String name;
            // Falls back to the email when the name is empty, so the chip always carries some
            // visible label.
            if (!mCurrentPerson.getName().isEmpty()) {
                name = mCurrentPerson.getName() + "  ";
            } else {
                name = mCurrentPerson.getEmailId() + "  ";
            }

            final TagItemView tagItemView = new TagItemView(getActivity());
            tagItemView.mTagText.setText(name);
            tagItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetAthleteFilter();
                }
            });
            mActiveFilterLayout.addView(tagItemView, 0);
        }
    }

    private void addTagView() {
        if (mCurrentVideoTag != null) {
            final TagItemView tagItemView = new TagItemView(getActivity());
            tagItemView.mTagText.setText(mCurrentVideoTag.getTag() + "  ");
            tagItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTagFilter();
                }
            });
            mActiveFilterLayout.addView(tagItemView, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter_options_action_menu, menu);
        MenuItem apply = menu.findItem(R.id.action_apply);

        // Person and tag are compared by reference, but the date uses the flag. For example, with
        // athlete A saved, clearing the chip makes the current value null, which differs from A
        // and enables Apply. Picking an equal but distinct Person object also counts as a change.
        if (mOriginalPerson == mCurrentPerson && mOriginalVideoTag == mCurrentVideoTag && !isDateFilterChanged) {
            apply.setEnabled(false);
        } else {
            apply.setEnabled(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the current and baseline fields across configuration
        // changes. onCreateView still runs again for the new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_options, container, false);
        mActiveFilterLayout = (FlowLayout) view.findViewById(R.id.active_filters);
        mFilterAthlete = (RelativeLayout) view.findViewById(R.id.athletes_filter);
        mFilterTechnique = (RelativeLayout) view.findViewById(R.id.tag_filter);
        mFilterDate = (RelativeLayout) view.findViewById(R.id.date_filter);
        mFilterLayout = (LinearLayout) view.findViewById(R.id.filter_layout);

        mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Reacts only when the top entry's name matches TAG, ignoring case. This happens
                // when a chooser above this fragment is popped and the action bar title and Up
                // arrow must be restored.
                int entry = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
                if (entry >= 0) {
                    FragmentManager.BackStackEntry backStackEntry = getActivity().getSupportFragmentManager().getBackStackEntryAt(entry);
                    if (backStackEntry != null && backStackEntry.getName().equalsIgnoreCase(TAG)) {
                        setupMenu();
                    }
                }
            }
        };
        setupMenu();
        // Each view creation reloads the saved filters and resets the baseline and the date flag,
        // replacing any picks that were not applied.
        updateSharedPrefs();

        mFilterAthlete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAthleteChooser();
            }
        });

        mFilterTechnique.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTagChooser();
            }
        });

        mFilterDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDateChooser();
            }
        });

        return view;
    }

    private void setupMenu() {
        // The drawer indicator is turned off only when the host is CentralActivity; the Up arrow
        // and title are set for any host.
        if(getActivity() instanceof CentralActivity) {
            ((CentralActivity) getActivity()).getDrawer().setDrawerIndicatorEnabled(false);
        }
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setTitle("Filter Options");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves without saving, so any picks that were not applied are discarded.
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            case R.id.action_apply:
                saveFilters();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every filter is written even when null or cleared, so a removed filter overwrites the
     * previous saved value. Analytics are logged only for filters that are set.
     */
    private void saveFilters() {
        SharedPreferences prefs = getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        String guId = null;
        if (mCurrentPerson != null) {
            guId = mCurrentPerson.getGuId();
            FilterAnalytics.logVideoFilter("User");
        }
        prefs.edit().putString(getActivityName() + "athlete_filter_guid", guId).apply();

        String techTag = null;
        String sportTag = null;
        if (mCurrentVideoTag != null) {
            techTag = mCurrentVideoTag.getTag();
            sportTag = mCurrentVideoTag.getSubTag();
            FilterAnalytics.logVideoFilter("Tag");
        }
        prefs.edit().putString(getActivityName() + "tag_filter_sport", sportTag)
                .putString(getActivityName() + "tag_filter_tech", techTag).apply();

        int type = -1;
        // These zeros are stored together with type -1. updateSharedPrefs reads the times only
        // when the type is 0 or greater, so the zeros are never used as a range.
        long startDate = 0;
        long endDate = 0;
        if (mCurrentDateFilterObject != null) {
            type = mCurrentDateFilterObject.type.ordinal();
            startDate = mCurrentDateFilterObject.startDate;
            endDate = mCurrentDateFilterObject.endDate;
            String filterName = "";
            switch (mCurrentDateFilterObject.type) {
                case YESTERDAY:
                    filterName = "Yesterday";
                    break;
                case LASTWEEK:
                    filterName = "Last Week";
                    break;
                case LASTMONTH:
                    filterName = "Last Month";
                    break;
                case PASTRANGE:
                    filterName = "Past Date Range";
                    break;
            }
            FilterAnalytics.logVideoFilter(filterName);
        }
        prefs.edit().putInt(getActivityName() + "date_filter_type", type).putLong(getActivityName() + "date_start_time", startDate).putLong(getActivityName() + "date_end_time", endDate).apply();
        // This class sets the flag to true but never clears it.
        prefs.edit().putBoolean(getActivityName() + "is_filter_updated", true).apply();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so popping right away still leaves the new values readable.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void addAthleteChooser() {
        // The chooser receives the current picks and this fragment as its callback. It is added
        // over content_frame rather than replacing this fragment, so this view stays alive
        // underneath and gets the result directly.
        Fragment athleteChooserFragment = AthleteChooserFragment.newInstance(mCurrentPerson, true, mCurrentVideoTag, this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_frame, athleteChooserFragment, AthleteChooserFragment.TAG)
                .addToBackStack(AthleteChooserFragment.TAG)
                .commit();
    }

    private void addTagChooser() {
        Fragment chooserFragment = TechniqueChooserFragment.newInstance(mCurrentVideoTag, mCurrentPerson, false, true, this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_frame, chooserFragment, TechniqueChooserFragment.TAG)
                .addToBackStack(TechniqueChooserFragment.TAG)
                .commit();
    }

    public void addDateChooser() {
        Fragment chooserFragment = DateChooserFragment.newInstance(mCurrentDateFilterObject, this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_frame, chooserFragment, DateChooserFragment.TAG)
                .addToBackStack(DateChooserFragment.TAG)
                .commit();
    }

    @Override
    public void dateRangeSelected(DateFilterObject dateFilterObject) {
        this.mCurrentDateFilterObject = dateFilterObject;
        // Marks the date as changed even if the same range is picked again, because date objects
        // have no baseline to compare against.
        isDateFilterChanged = true;
        updateFilters();
    }

    @Override
    public void techniqueSelected(VideoTag videoTag) {
        this.mCurrentVideoTag = videoTag;
        // No flag is needed; onCreateOptionsMenu detects the change by comparing references with
        // mOriginalVideoTag.
        updateFilters();
    }

    @Override
    public void athleteSelected(Person person) {
        this.mCurrentPerson = person;
        updateFilters();
    }

    private void resetDateFilter() {
        mCurrentDateFilterObject = null;
        // Clearing counts as a change, so Apply can store the removal.
        isDateFilterChanged = true;
        updateFilters();
    }

    private void resetAthleteFilter() {
        mCurrentPerson = null;
        updateFilters();
    }

    private void resetTagFilter() {
        mCurrentVideoTag = null;
        updateFilters();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Use an empty animation when the fragment re-enters after its views were destroyed.
        final boolean skipAnimation = enter && viewsHaveBeenDestroyed;
        // Cleared here so that only the first entry animation after a view teardown is replaced.
        viewsHaveBeenDestroyed = false;
        return skipAnimation ? AnimationUtils.loadAnimation(getActivity(), R.anim.nothing) : super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewsHaveBeenDestroyed = true;
    }
}
