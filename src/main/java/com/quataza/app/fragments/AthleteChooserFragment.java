package com.quataza.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.adapters.CustomPersonAdapter;
import com.quataza.app.adapters.PersonDataSource;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;

import java.util.List;

/**
 * Lists athletes for choosing one. In filter view it lists the people tagged in the logged-in
 * account's videos (only those with the filter technique, when one is set), and a click applies
 * the choice and pops this fragment off the back stack. Otherwise it lists the logged-in person
 * followed by the team's athletes, for tagging a video.
 */
public class AthleteChooserFragment extends Fragment implements PersonDataSource {

	public static final String TAG = AthleteChooserFragment.class
			.getSimpleName();
	private ListView mListView;

	private Person mSelectedAthlete;
	private VideoTag mFilterTag;

	private List<Person> mAthletes;
	private CustomPersonAdapter mPersonAdapter;

	private boolean isFilterView;
	private Callback mCallback;

	public interface Callback {
		public void athleteSelected(Person person);
	}

	/**
	 * State is passed through setters rather than arguments, as in TechniqueChooserFragment.
	 * setRetainInstance(true) keeps these fields, including the callback, across configuration
	 * changes.
	 */
	public static AthleteChooserFragment newInstance(Person athlete,
			boolean isFilterView, VideoTag filterTag, Callback callback) {
		AthleteChooserFragment fragment = new AthleteChooserFragment();
		fragment.setAthlete(athlete);
		fragment.setFilterView(isFilterView);
		fragment.setFilterTag(filterTag);
		fragment.setRetainInstance(true);
		fragment.setHasOptionsMenu(true);
		fragment.setCallback(callback);
		return fragment;
	}

	private void setAthlete(Person athlete) {
		mSelectedAthlete = athlete;
	}

	private void setFilterView(boolean isFilterView) {
		this.isFilterView = isFilterView;
	}

	private void setFilterTag(VideoTag filterTag) {
		mFilterTag = filterTag;
	}

	private void setCallback(Callback c) {
		mCallback = c;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_tag_list, container,
				false);

		mListView = (ListView) view.findViewById(R.id.list);
		if (isFilterView && getActivity().getActionBar() != null) {
			if (getActivity() instanceof CentralActivity) {
				((CentralActivity) getActivity()).getDrawer()
						.setDrawerIndicatorEnabled(false);
			}
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			getActivity().getActionBar().setTitle("Athlete to Filter");
		}
		setupListView();
		if (mAthletes != null && !mAthletes.isEmpty()) {
			view.findViewById(R.id.emptyView).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.empty_text))
					.setText("No athletes yet");
		}
		return view;
	}

	@Override
	public List<Person> getPersonsForDisplay() {
		return mAthletes;
	}

	/**
	 * Must be called after onCreateView, because the adapter is only created in setupListView.
	 * The new athlete goes to the top and becomes the checked row.
	 */
	public void addAthleteToList(Person athlete) {
		mSelectedAthlete = athlete;
		if (mAthletes != null) {
			mAthletes.add(0, athlete);
		}
		mPersonAdapter.notifyDataSetChanged();
		setupSelectedAthlete();
	}

	/**
	 * Loads the athletes, attaches the adapter to the list view and sets the item click listener.
	 */
	private void setupListView() {
		if (isFilterView) {
			if (mFilterTag != null) {
				mAthletes = PersonDAO.getPeopleForTag(getActivity()
						.getContentResolver(), mFilterTag);
			} else {
				mAthletes = PersonDAO.getAllTaggedPeople(getActivity()
						.getContentResolver());
			}
		} else {
			mAthletes = PersonDAO.getAllAthletes(getActivity()
					.getContentResolver());
			// The logged-in person can tag a video with themselves, so they head the list.
			Person me = LoginUtils.getLoggedInPerson();
			if (me != null) {
				mAthletes.add(0, me);
			}
		}
		mPersonAdapter = new CustomPersonAdapter(getActivity(),
				R.layout.custom_person_item, this, true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(mPersonAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedAthlete = (Person) mPersonAdapter.getItem(position);
				mCallback.athleteSelected(mSelectedAthlete);
				if (isFilterView) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});
		setupSelectedAthlete();
	}

	/**
	 * Checks the row of the chosen athlete, matched by GuId, and scrolls to it.
	 */
	private void setupSelectedAthlete() {
		if (mSelectedAthlete == null || mSelectedAthlete.getGuId() == null) {
			return;
		}
		for (int i = 0; i < mAthletes.size(); i++) {
			Person athlete = mAthletes.get(i);
			if (athlete != null && mSelectedAthlete.getGuId().equals(athlete.getGuId())) {
				mListView.setItemChecked(i, true);
				mListView.setSelection(i);
				return;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isFilterView) {
			// In filter view, a click already applies the selection, so the apply action is
			// hidden.
			menu.findItem(R.id.action_apply).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
