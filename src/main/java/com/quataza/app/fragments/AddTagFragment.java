/*
 * Dialog that lets the user pick a sport and then a tag for it, either from a built-in list or
 * typed as a custom tag, and hands the result to the caller's Callback as a VideoTag whose sub-tag
 * is the sport. onCreateView builds a map from sport names to tag lists and preselects a sport,
 * taken from shared preferences or else from the logged-in person's first listed sport. It refills
 * the tag spinner whenever a sport is selected. A "Select a Sport" placeholder keeps the tag
 * spinner hidden until a real sport is chosen. handleNewTag checks the choice, remembers the sport
 * in preferences, calls back and closes the dialog.
 */
package com.quataza.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.models.VideoTag;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddTagFragment extends DialogFragment {

    private EditText mTagName;
    private TextView mAddTagButton;
    private TextView mCancelButton;

    private Spinner mSportSpinner;
    private Spinner mTagSpinner;

    /**
     * Maps each sport name to its tag list and is filled by loadSports. The placeholder maps to an
     * empty list, so selecting it still finds a key.
     */
    private HashMap<String, ArrayList<String>> mSportMap;
    /**
     * Sorted sport names backing the sport spinner. The placeholder is removed once a default
     * sport is known or a real sport is picked.
     */
    private List<String> mSports;

    private ArrayAdapter<String> mSportAdapter;
    private ArrayAdapter<String> mTagAdapter;

    /**
     * The current sport name. It stays "Select a Sport" until a default or a user pick replaces
     * it.
     */
    private String mSelectedSport;
    /**
     * The tag last reported by the tag spinner. It stays null until that spinner first fires a
     * selection after its adapter is set.
     */
    private String mSelectedTag;
    /**
     * Set when a default sport comes from the profile or from preferences, which removes the
     * placeholder from the sport list.
     */
    private boolean hasSport = false;

    private Callback mCallback;

    public static AddTagFragment newInstance(Callback callback) {
        AddTagFragment fragment = new AddTagFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    private void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog rebuilt by the system (after a configuration change or a restored process)
        // has no callback, which only newInstance sets, so it closes rather than add a tag that
        // nobody receives.
        if (mCallback == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Add Sport and Tag");
        View view = inflater.inflate(R.layout.fragment_add_tag, container, false);

        mTagName = (EditText) view.findViewById(R.id.tag_name);

        mSportSpinner = (Spinner) view.findViewById(R.id.spinner);
        mTagSpinner = (Spinner) view.findViewById(R.id.tag_spinner);

        mAddTagButton = (TextView) view.findViewById(R.id.addTagButton);
        mCancelButton = (TextView) view.findViewById(R.id.cancelButton);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mAddTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNewTag(mSelectedTag);
            }
        });

        loadSports();

        // The placeholder is sorted in with the sports by its letters. "Select a Sport" lands
        // after "Running" and before "Skateboarding".
        mSports = new ArrayList<>(mSportMap.keySet());
        Collections.sort(mSports);

        String personSport = null;
        if (LoginUtils.getLoggedInPerson() != null) {
            String sports = LoginUtils.getLoggedInPerson().getSports();
            if (sports != null) {
                // Only the first comma-separated sport is used, with every space removed, so
                // "Field Hockey" becomes the key "FieldHockey".
                String[] list = sports.split(",");
                if (mSports != null) {
                    personSport = list[0].replaceAll(" ", "");
                    hasSport = true;
                }
            }
        }

        // A sport saved by an earlier handleNewTag takes precedence over the profile's sport.
        String savedSport = getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE).getString("saved_tag_sport", null);

        if (savedSport != null) {
            personSport = savedSport;
            hasSport = true;
        }
        if (hasSport) {
            mSports.remove("Select a Sport");
        }
        mSportAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mSports);
        mSportSpinner.setAdapter(mSportAdapter);

        if (personSport != null) {
            mSelectedSport = personSport;
        } else {
            mSelectedSport = "Select a Sport";
        }
        // With no default sport, the placeholder stays selected and the tag spinner stays hidden
        // until a real sport is picked.
        if (mSelectedSport.equalsIgnoreCase("Select a Sport")) {
            mTagSpinner.setVisibility(View.GONE);
        }
        mSportSpinner.setSelection(mSportAdapter.getPosition(mSelectedSport));

        // Each sport selection rebuilds the tag spinner from a sorted list of that sport's tags
        // with "Add Custom Tag" appended last. Golf, for example, shows its tags in order and then
        // "Add Custom Tag".
        mSportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedSport = mSportAdapter.getItem(i);
                // Copy so the stored tag list isn't extended on every selection
                ArrayList<String> list = new ArrayList<>(mSportMap.get(mSelectedSport));
                Collections.sort(list);
                list.add("Add Custom Tag");
                mTagAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
                mTagSpinner.setAdapter(mTagAdapter);
                if (!mSelectedSport.equalsIgnoreCase("Select a Sport")) {
                    mTagSpinner.setVisibility(View.VISIBLE);
                    // Picking a real sport removes the placeholder for the rest of this dialog's
                    // life. The sports after it move up one place, so the pick is selected again.
                    boolean placeholderRemoved = mSports.remove("Select a Sport");
                    mSportAdapter.notifyDataSetChanged();
                    if (placeholderRemoved) {
                        mSportSpinner.setSelection(mSportAdapter.getPosition(mSelectedSport));
                    }
                }
                // A new sport hides the custom tag field. The tag spinner's own selection event
                // shows it again if "Add Custom Tag" ends up chosen.
                mTagName.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Shows the custom tag field only for "Add Custom Tag" and only after a real sport is
        // picked. Any other tag hides the field and closes the soft keyboard.
        mTagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedTag = (String) mTagSpinner.getAdapter().getItem(i);
                if (mSelectedTag.equalsIgnoreCase("Add Custom Tag") && (!mSelectedSport.equalsIgnoreCase("Select a Sport"))) {
                    mTagName.setVisibility(View.VISIBLE);
                } else {
                    mTagName.setVisibility(View.GONE);
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mTagName.getWindowToken(), 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Done on the custom tag keyboard submits, just as the add button does.
        mTagName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleNewTag(mSelectedTag);
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * The parameter and mSelectedTag hold the same spinner value. When "Add Custom Tag" is chosen,
     * the typed text is used instead. The dialog stays open on a missing sport or an empty tag,
     * and is dismissed only after a successful callback.
     */
    private void handleNewTag(String selectedTag) {
        if (mSelectedSport.equalsIgnoreCase("Select a Sport")) {
            Toast.makeText(getActivity(), "Please Select a Sport", Toast.LENGTH_SHORT).show();
        } else {
            String tagName;
            if (mSelectedTag.equalsIgnoreCase("Add Custom Tag")) {
                tagName = mTagName.getText().toString();
            } else {
                tagName = selectedTag;
            }
            if (tagName == null || tagName.isEmpty()) {
                Toast.makeText(getActivity(), "Tag cannot be empty.", Toast.LENGTH_SHORT).show();
            } else {
                //Set Saved Preference
                getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE).edit().putString("saved_tag_sport", mSelectedSport).commit();

                //Construct VideoTag
                // The chosen sport is committed to preferences first, so the next time this dialog
                // opens it defaults to that sport.
                VideoTag tag = new VideoTag();
                tag.setTag(tagName);
                tag.setSubTag(mSelectedSport);
                // The callback receives the tag text as the tag and the sport name as the sub-tag;
                // mCallback must be non-null here.
                mCallback.addedTag(tag);

                // The source screen is judged by the hosting activity's type, as in the athlete
                // dialog.
                if (getActivity() instanceof PlayMovieNativeActivity) {
                    FilterAnalytics.logAddTagSource("PlaybackScreen");
                } else {
                    FilterAnalytics.logAddTagSource("RecordScreen");
                }

                dismiss();
            }
        }
    }

    /**
     * Each name in the array must also be the name of a string-array resource in the app package,
     * because getTagsForSport looks the tags up by that name. Display order comes from the later
     * sort, not from this array.
     */
    private void loadSports() {
        mSportMap = new HashMap<>();

        String[] sports = {"Archery", "Badminton", "Baseball", "Basketball", "Boxing", "Bobsled", "Bowling",
                "Cheerleading", "Cricket", "Crossfit", "Cycling", "Dance", "Diving", "Fencing", "FigureSkating",
                "FieldHockey", "Football", "Golf", "Gymnastics", "Hockey", "Karate", "Lacrosse", "Luge",
                "MartialArts", "OlympicWeightlifting", "Rugby", "Running",
                "Skateboarding", "Skeleton", "Skiing", "Snowboarding", "Soccer",
                "Softball", "SpeedSkating", "Squash", "Swimming",
                "TableTennis", "Tennis", "Trampolining", "TrackandField", "Taekwondo",
                "Volleyball", "Wrestling", "WaterSkiing", "Yoga"};

        for (String sport : sports) {
            ArrayList<String> tags = getTagsForSport(sport);
            mSportMap.put(sport, tags);
        }

        // Placeholder entry, so selecting "Select a Sport" yields an empty tag list rather than a
        // missing key.
        mSportMap.put("Select a Sport", new ArrayList<String>());
    }

    private ArrayList<String> getTagsForSport(String sport) {
        // getIdentifier returns 0 when no array has this name, and getStringArray then throws
        // Resources.NotFoundException. Every sport listed in loadSports therefore needs a matching
        // array.
        int resourceId = getResources().getIdentifier(sport, "array", getActivity().getPackageName());
        ArrayList<String> tagList = new ArrayList<>();
        String[] tags = getResources().getStringArray(resourceId);
        tagList.addAll(Arrays.asList(tags));
        return tagList;
    }

    public interface Callback {
        void addedTag(VideoTag videoTag);
    }
}
