/*
 * Shows a two-page picker for tagging a video with one technique and one athlete, and returns both
 * choices through callbacks when the user saves. The technique and athlete chooser pages report
 * each pick through internal callbacks. Those callbacks update the held selection and enable the
 * save text. Save then forwards the technique and person to the callbacks given to newInstance and
 * pops this fragment off its back stack. New techniques or athletes can be created in dialogs and
 * are pushed into the matching chooser list. The page the user last viewed is stored in shared
 * preferences and reopened next time.
 */
package com.quataza.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.production.R;

/**
 * Holds the current selection in mTaggedTechnique and mTaggedPerson; both start from newInstance
 * and are replaced by picks on the pages or by entries made in the add dialogs.
 */
public class TaggingFragment extends Fragment {
    public static final String TAG = TaggingFragment.class.getSimpleName();

    private TextView mAthleteTextView;
    private TextView mTechTextView;
    private View mAthleteSelectedView;
    private View mTechSelectedView;
    private ImageView mAddButton;

    private PagerAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private ImageButton mBackButton;
    private TextView mSaveText;

    private AthleteChooserFragment mAthleteChooserFragment;
    private TechniqueChooserFragment mTechniqueChooserFragment;

    private SharedPreferences mSharedPreferences;
    /**
     * Supplied by the caller; these receive the final selection only when save is tapped, never on
     * individual picks.
     */
    private TechniqueChooserFragment.Callback mTagCallback;
    /**
     * Handed to the chooser pages; they only change the held selection and enable save, so nothing
     * leaves this fragment until save is tapped.
     */
    private TechniqueChooserFragment.Callback mSaveTagCallback;
    private AthleteChooserFragment.Callback mAthleteCallback;
    private AthleteChooserFragment.Callback mSaveAthleteCallback;

    private Person mTaggedPerson;
    private VideoTag mTaggedTechnique;
    private boolean sortTagsByLastUsed;

    /**
     * Selections and callbacks are kept in plain fields, not in arguments. Only the instance built
     * here has them, and an instance recreated by the system holds nulls and closes in onResume.
     */
    public static TaggingFragment newInstance(Person taggedPerson, VideoTag technique, boolean sortTagsByLastUsed, TechniqueChooserFragment.Callback techniqueCallback, AthleteChooserFragment.Callback athleteCallback) {
        TaggingFragment fragment = new TaggingFragment();
        fragment.setTaggedPerson(taggedPerson);
        fragment.setTag(technique);
        fragment.setSortTagsByLastUsed(sortTagsByLastUsed);
        fragment.setTagCallback(techniqueCallback);
        fragment.setAthleteCallback(athleteCallback);
        return fragment;
    }

    private void setTaggedPerson(Person taggedPerson) {
        this.mTaggedPerson = taggedPerson;
    }

    private void setSortTagsByLastUsed(boolean sortTagsByLastUsed) {
        this.sortTagsByLastUsed = sortTagsByLastUsed;
    }

    private void setTag(VideoTag technique) {
        this.mTaggedTechnique = technique;
    }

    private void setTagCallback(TechniqueChooserFragment.Callback tagCallback) {
        this.mTagCallback = tagCallback;
    }

    private void setAthleteCallback(AthleteChooserFragment.Callback athleteCallback) {
        this.mAthleteCallback = athleteCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tagging, container, false);
        mAthleteSelectedView = view.findViewById(R.id.athlete_selected);
        mAthleteTextView = (TextView) view.findViewById(R.id.athlete_text);
        mTechSelectedView = view.findViewById(R.id.tech_selected);
        mTechTextView = (TextView) view.findViewById(R.id.tech_text);
        mAddButton = (ImageView) view.findViewById(R.id.addButton);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mBackButton = (ImageButton) view.findViewById(R.id.backButton);
        mSaveText = (TextView) view.findViewById(R.id.savetext);
        // Save starts disabled and drawn as white at alpha 100 of 255, so it looks dimmed until
        // enableSave makes it fully white and clickable after the first pick or add.
        mSaveText.setTextColor(Color.argb(100, 255, 255, 255));
        mSaveText.setEnabled(false);

        mSaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both outer callbacks get the current pair, including a value passed in through
                // newInstance and never changed on its page.
                mTagCallback.techniqueSelected(mTaggedTechnique);
                mAthleteCallback.athleteSelected(mTaggedPerson);
                dismissFragment();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFragment();
            }
        });

        mSharedPreferences = getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        // Index 0 is the technique page and 1 the athlete page; with no stored value, as on first
        // launch, the technique page opens.
        int lastUsedTab = mSharedPreferences.getInt("last_used_tagging", 0);

        // Both save callbacks must be assigned before setupViewPager below, because the pager's
        // constructor hands them to the chooser pages; building the pager first would give the
        // pages null callbacks.
        mSaveAthleteCallback = new AthleteChooserFragment.Callback() {
            @Override
            public void athleteSelected(Person person) {
                mTaggedPerson = person;
                mSaveText.setTextColor(Color.WHITE);
                enableSave();
            }
        };

        mSaveTagCallback = new TechniqueChooserFragment.Callback() {
            @Override
            public void techniqueSelected(VideoTag tag) {
                mTaggedTechnique = tag;
                enableSave();
            }
        };

        setupViewPager(lastUsedTab);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on whichever page is shown: page 0 opens the new-tag dialog and page 1 the
                // new-athlete dialog.
                switch (mViewPager.getCurrentItem()) {
                    case 0: {
                        Analytics.logEvent("AddNewTagSelected", null);
                        addTagDialog();
                        break;
                    }
                    case 1: {
                        Analytics.logEvent("AddNewAthleteSelected", null);
                        addAthleteDialog();
                        break;
                    }
                }
            }

        });

        // Attached after setupViewPager, so the initial setCurrentItem neither repaints the tab
        // highlight nor rewrites the stored tab; setupViewPager paints the highlight itself.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0: {
                        techViewSelected();
                        break;
                    }
                    case 1: {
                        athleteViewSelected();
                        break;
                    }

                }
                // Each page change, by swipe or by tapping a tab label, overwrites the stored tab
                // so the next opening starts there.
                mSharedPreferences.edit().putInt("last_used_tagging", position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The label is disabled while its page is current, so this only runs when switching pages;
        // setCurrentItem then also triggers onPageSelected, which stores the tab.
        mAthleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                athleteViewSelected();
                mViewPager.setCurrentItem(1);
            }
        });

        mTechTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                techViewSelected();
                mViewPager.setCurrentItem(0);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated by the system, the panel has no callbacks to save to, so it closes.
        if (mTagCallback == null) {
            dismissFragment();
        }
    }

    /**
     * Called after any pick or add; makes save clickable and fully opaque.
     */
    private void enableSave() {
        mSaveText.setEnabled(true);
        mSaveText.setTextColor(Color.WHITE);
    }

    /**
     * Any stored tab other than 0 gets the athlete highlight, matching getItem, which returns the
     * athlete page for every index but 0.
     */
    private void setupViewPager(int tab) {
        // The constructor builds fresh chooser instances and stores them in the outer fields,
        // which the add dialogs later use to insert new entries.
        mPagerAdapter = new PageAdapter(getChildFragmentManager(), mTaggedPerson, mTaggedTechnique, mSaveTagCallback, mSaveAthleteCallback);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(tab);
        if (tab == 0) {
            techViewSelected();
        } else {
            athleteViewSelected();
        }
    }

    /**
     * Pops the top entry of the manager holding this fragment: the parent fragment's child manager
     * when nested, otherwise the activity's support manager.
     */
    private void dismissFragment(){
        if(getParentFragment() == null){
            getActivity().getSupportFragmentManager().popBackStack();
        }else{
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Serves the two chooser instances created in its constructor instead of creating pages inside
     * getItem.
     */
    private class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm, Person taggedPerson, VideoTag videoTag, TechniqueChooserFragment.Callback techCallback, AthleteChooserFragment.Callback athleteCallback) {
            super(fm);
            // Both pages start with the selection passed to newInstance; the technique page also
            // gets the sortTagsByLastUsed flag.
            mTechniqueChooserFragment = TechniqueChooserFragment.newInstance(videoTag, null, sortTagsByLastUsed, false, techCallback);
            mAthleteChooserFragment = AthleteChooserFragment.newInstance(taggedPerson, false, null, athleteCallback);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return mTechniqueChooserFragment;
                case 1:
                    return mAthleteChooserFragment;
                default:
                    return mAthleteChooserFragment;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the page's fragment from its manager before the pager detaches it
            Fragment fragment = (Fragment)object;
            FragmentTransaction trans = fragment.getFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commit();
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // The add button, the page listener and the stored tab all assume exactly these two
            // indexes, 0 and 1.
            return 2;
        }
    }

    /**
     * A new athlete becomes the selection, is inserted into the athlete page's list and enables
     * save; analytics record whether it was added from the playback screen or elsewhere.
     */
    private void addAthleteDialog() {
        AddAthleteFragment fragment = AddAthleteFragment.newInstance(new AddAthleteFragment.Callback() {

            @Override
            public void addedAthlete(Person p) {
                mTaggedPerson = p;
                mAthleteChooserFragment.addAthleteToList(mTaggedPerson);
                enableSave();
                // A GUID containing '@' is logged as a custom athlete.
                boolean isCustom = mTaggedPerson.getGuId().contains("@");
                if(getActivity() instanceof PlayMovieNativeActivity){
                    FilterAnalytics.logAddAthleteSource("PlaybackScreen", isCustom);
                }else{
                    FilterAnalytics.logAddAthleteSource("RecordScreen", isCustom);
                }
            }

        });
        // Shown through this fragment's own manager from getFragmentManager, not the child manager
        // that holds the pager pages.
        fragment.show(getFragmentManager().beginTransaction(), "dialog");
    }

    private void addTagDialog() {
        AddTagFragment fragment = AddTagFragment.newInstance(new AddTagFragment.Callback() {
            @Override
            public void addedTag(VideoTag videoTag) {
                // Same steps as for athletes: the new tag becomes the selection, is added to the
                // technique page and enables save.
                mTaggedTechnique = videoTag;
                mTechniqueChooserFragment.addTagToList(mTaggedTechnique);
                enableSave();
                if(getActivity() instanceof PlayMovieNativeActivity){
                    FilterAnalytics.logAddTagSource("PlaybackScreen");
                }else{
                    FilterAnalytics.logAddTagSource("RecordScreen");
                }
            }
        });
        fragment.show(getFragmentManager().beginTransaction(), "dialog");
    }

    /**
     * Moves the orange underline to the athlete tab and clears the technique one with a fully
     * transparent color; disabling the current tab's label stops taps on the page already shown.
     */
    private void athleteViewSelected() {
        mAthleteSelectedView.setBackgroundColor(getResources().getColor(R.color.theme_orange));
        mTechSelectedView.setBackgroundColor(Color.parseColor("#00000000"));
        mAthleteTextView.setEnabled(false);
        mTechTextView.setEnabled(true);
    }

    private void techViewSelected() {
        mTechSelectedView.setBackgroundColor(getResources().getColor(R.color.theme_orange));
        mAthleteSelectedView.setBackgroundColor(Color.parseColor("#00000000"));
        mAthleteTextView.setEnabled(true);
        mTechTextView.setEnabled(false);
    }
}
