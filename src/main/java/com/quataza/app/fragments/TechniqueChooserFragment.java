/*
 * Shows the video tags as a list the user picks a technique from, and hands the pick to a
 * Callback. newInstance stores the starting technique, an optional person filter, the sort order,
 * the filter-view flag and the callback in fields, then retains the instance. Each onCreateView
 * reloads the list through setupListView, which queries VideoTagDAO, attaches the adapter and
 * click listener, and marks the row that matches mTagTechnique. In filter-view mode the action bar
 * shows an up button, the apply action is hidden, and a pick pops the fragment.
 */
package com.quataza.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.VideoTagDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.production.R;

import java.util.List;

public class TechniqueChooserFragment extends Fragment {

	public static final String TAG = TechniqueChooserFragment.class
			.getSimpleName();
	private ListView mListView;

	/**
	 * Technique shown as checked; setupSelectedTag matches it against the rows by tag and sub-tag.
	 */
	private VideoTag mTagTechnique;
	private Person mFilterPerson;

	/**
	 * The adapter displays this same list object, so inserting into it and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<VideoTag> mTags;
	private TagArrayAdapter mTagAdapter;

	private boolean sortByLastUsed;
	/**
	 * Filter mode: up navigation in the action bar, no apply item, and the fragment closes after a
	 * pick.
	 */
	private boolean isFilterView;
	private Callback mCallback;

	public interface Callback {
		public void techniqueSelected(VideoTag technique);
	}

	public static TechniqueChooserFragment newInstance(VideoTag technique,
			Person filterPerson, boolean sortByLastUsed, boolean isFilterView,
			Callback callback) {
		TechniqueChooserFragment fragment = new TechniqueChooserFragment();
		fragment.setTag(technique);
		fragment.setOrderType(sortByLastUsed);
		fragment.setFilterPerson(filterPerson);
		// Retaining the instance keeps these fields, including the callback, across configuration
		// changes; nothing is stored in arguments.
		fragment.setRetainInstance(true);
		fragment.setFilterView(isFilterView);
		fragment.setHasOptionsMenu(true);
		fragment.setCallback(callback);
		return fragment;
	}

	public void setTag(VideoTag technique) {
		mTagTechnique = technique;
	}

	private void setFilterPerson(Person filterPerson) {
		mFilterPerson = filterPerson;
	}

	private void setOrderType(boolean isSortByLastUsed) {
		sortByLastUsed = isSortByLastUsed;
	}

	private void setFilterView(boolean isFilterView) {
		this.isFilterView = isFilterView;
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
		// The action bar is changed only when the host has one; the drawer indicator is turned off
		// so home acts as up, which onOptionsItemSelected handles.
		if (isFilterView && getActivity().getActionBar() != null) {
			if (getActivity() instanceof CentralActivity) {
				((CentralActivity) getActivity()).getDrawer()
						.setDrawerIndicatorEnabled(false);
			}
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			getActivity().getActionBar().setTitle("Technique to Filter");
		}
		// Runs each time the view is created, so the tags are queried again whenever the view is
		// rebuilt.
		setupListView();
		if (mTags != null && !mTags.isEmpty()) {
			view.findViewById(R.id.emptyView).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.empty_text))
					.setText(getActivity().getResources().getText(
							R.string.tag_empty_text));
			((ImageView) view.findViewById(R.id.empty_image))
					.setImageResource(R.drawable.ic_empty_tag_bg);
		}
		return view;
	}

	/**
	 * Needs setupListView to have run first, because that is where mTagAdapter is created.
	 */
	public void addTagToList(VideoTag technique) {
		mTagTechnique = technique;
		if (mTags != null) {
			mTags.add(0, mTagTechnique);
		}
		setupSelectedTag();
		mTagAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads the tags, attaches the adapter to the list view and sets the item
	 * click listener.
	 */
	public void setupListView() {
		// A filter person gives that person's active tags by name; otherwise sortByLastUsed
		// chooses all tags by last use, and the default is active tags by name.
		if (mFilterPerson != null) {
			mTags = VideoTagDAO.getActiveVideoTagsForPersonByName(
					getActivity().getContentResolver(), mFilterPerson);
		} else {
			if (sortByLastUsed) {
				mTags = VideoTagDAO.getAllVideoTagsByLastUsed(getActivity()
						.getContentResolver());
			} else {
				mTags = VideoTagDAO.getActiveVideoTagsByName(getActivity()
						.getContentResolver());
			}
		}
		mTagAdapter = new TagArrayAdapter(getActivity(),
				R.layout.custom_video_tag, mTags);
		mListView.setAdapter(mTagAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The callback comes from newInstance and receives the adapter item at the clicked
				// position.
				mCallback.techniqueSelected((VideoTag) mTagAdapter
						.getItem(position));
				if (isFilterView) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}
		});
		setupSelectedTag();
	}

	/**
	 * Checks and scrolls to each row whose tag and sub-tag both equal the selection, ignoring
	 * case; a row with the same tag but a different or null sub-tag is unchecked. For example,
	 * with the selection jab/boxing, a row JAB/Boxing is checked and a row jab/kickboxing is
	 * unchecked.
	 */
	private void setupSelectedTag() {
		if (mTagTechnique != null) {
			for (int i = 0; i < mTags.size(); i++) {
				VideoTag technique = mTags.get(i);
				if (technique != null && technique.getTag() != null
						&& technique.getTag().equalsIgnoreCase(
								mTagTechnique.getTag())) {
					if (technique.getSubTag() != null
							&& technique.getSubTag().equalsIgnoreCase(
									mTagTechnique.getSubTag())) {
						mListView.setItemChecked(i, true);
						mListView.setSelection(i);
					} else {
						mListView.setItemChecked(i, false);

					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Relies on the host having already inflated a menu that contains action_apply.
		if (isFilterView) {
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

	/**
	 * Holds a row's two text views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tag;
		TextView sport;
	}

	/**
	 * ArrayAdapter used to show the list of video tags.
	 */
	class TagArrayAdapter extends ArrayAdapter<VideoTag> {

		private Context context;

		public TagArrayAdapter(Context context, int layoutResourceId,
				List<VideoTag> techniques) {

			super(context, layoutResourceId, techniques);
			this.context = context;
		}

		/**
		 * Reuses convertView when one is given; otherwise it inflates a row and attaches a new
		 * holder. The cast needs the context to be an Activity, which getActivity() provides.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(R.layout.custom_video_tag, parent, false);
				holder = new ViewHolder();
				holder.tag = (TextView) row.findViewById(R.id.tag_text);
				holder.sport = (TextView) row.findViewById(R.id.sport_text);
				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}
			VideoTag technique = getItem(position);
			holder.tag.setText(technique.getTag());
			holder.sport.setText(technique.getSubTag());
			return row;
		}
	}
}
