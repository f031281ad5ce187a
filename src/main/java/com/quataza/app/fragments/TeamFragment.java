/*
 * Lists the user's athletes from the local database and lets the user remove one by swiping, add
 * one through a dialog, or refresh the list from the server by pulling down. The list adapter
 * reads through getPersonsForDisplay, so each reload replaces mAthletes and notifies the adapter.
 * A server pull is started through AthleteSyncManager. Its end or failure arrives as an
 * AthleteSyncEvent on a bus this fragment joins only between onStart and onStop, and either
 * outcome reloads the database copy and stops the refresh spinner. Adding an athlete writes it
 * locally first and, when online, also sends it to the server behind a progress dialog.
 */
package com.quataza.app.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.adapters.CustomPersonAdapter;
import com.quataza.app.adapters.PersonDataSource;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.models.Person;
import com.quataza.app.network.AthleteSyncEvent;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.network.ResponseHandler;
import com.quataza.app.production.R;
import com.quataza.app.utils.NetworkUtils;
import com.quataza.app.utils.UIUtils;
import com.quataza.app.view.SwipeToDismissViewListener;

import java.util.List;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TeamFragment extends Fragment implements PersonDataSource {
    protected static final String TAG = "TeamFragment";

    /**
     * Replaced wholesale on every database reload; it is null until onCreateView loads it, and
     * checkIfEmpty needs it set.
     */
    private List<Person> mAthletes;

    private LinearLayout mEmptyView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ProgressDialog mLoadingDialog;
    /**
     * Gets its rows from this fragment through PersonDataSource rather than from a list handed to
     * it.
     */
    private CustomPersonAdapter mCustomPersonAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team, container, false);
        ListView listView = (ListView) view.findViewById(R.id.teammate_listview);
        ImageView addButton = (ImageView) view.findViewById(R.id.addAthleteButton);
        mEmptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        setupMenu();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAthleteDialog();
            }
        });

        // Every row can be swiped away.
        SwipeToDismissViewListener swipeListener = new SwipeToDismissViewListener(listView, new SwipeToDismissViewListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive in descending order, so deleting from the highest index down
                // keeps the lower ones valid; for positions 5 and 2, removing 5 first leaves row 2
                // where it was.
                for (int position : reverseSortedPositions) {
                    Person person = getPersonsForDisplay().get(position);
                    // The athlete is dropped from the database and through the sync manager before
                    // it leaves the in-memory list.
                    PersonDAO.removePersonAsAthlete(QuatazaApplication.getContext().getContentResolver(), person);
                    AthleteSyncManager.getSharedInstance().removeTeammate(person);
                    getPersonsForDisplay().remove(position);
                    mCustomPersonAdapter.notifyDataSetChanged();
                }
                mCustomPersonAdapter.notifyDataSetChanged();
                checkIfEmpty();
            }
        });

        listView.setOnTouchListener(swipeListener);
        listView.setOnScrollListener(swipeListener.makeScrollListener());

        // Loaded before the adapter exists; getAthletesFromDatabase skips the adapter and spinner
        // while they are still null, and mEmptyView is already bound for its checkIfEmpty call.
        getAthletesFromDatabase();

        mCustomPersonAdapter = new CustomPersonAdapter(getActivity(), R.layout.custom_person_item, this, false);
        listView.setAdapter(mCustomPersonAdapter);
        checkIfEmpty();

        setUpViewRefresher(view);

        // Starts a server pull as soon as the view is built; the spinner it shows is cleared when
        // the sync end or failure event arrives.
        updateTeammates();

        return view;
    }

    private void checkIfEmpty() {
        if (mAthletes.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void addAthleteDialog() {
        AddAthleteFragment fragment = AddAthleteFragment.newInstance(new AddAthleteFragment.Callback() {
            @Override
            public void addedAthlete(Person person) {
                handleNewAthlete(person);
            }
        });
        // Retaining the dialog keeps the same instance, with its callback into this fragment,
        // across configuration changes.
        fragment.setRetainInstance(true);
        fragment.show(getFragmentManager().beginTransaction(), "dialog2");
    }

    private void setupMenu() {
        getActivity().getActionBar().setTitle("Athletes");
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setHomeButtonEnabled(true);
        // The drawer indicator is only enabled under CentralActivity; other hosts just get the
        // title and up button.
        if (getActivity() instanceof CentralActivity) {
            ((CentralActivity) getActivity()).getDrawer().setDrawerIndicatorEnabled(true);
        }
    }

    private void setUpViewRefresher(View view) {
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(.5f)
                        .build())
                        // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        updateTeammates();
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                })
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);
        DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
        headerTransformer.setProgressBarColor(getResources().getColor(R.color.theme_dark));
    }

    @Override
    public void onStart() {
        super.onStart();
        AthleteSyncManager.getAthleteSyncBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AthleteSyncManager.getAthleteSyncBus().unregister(this);
    }

    /**
     * Shows the spinner first, then starts a pull unless one is already running; in that case the
     * running pull's end event clears the spinner.
     */
    private void updateTeammates() {
        if (mPullToRefreshLayout != null) {
            if (!mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshing(true);
            }
        }
        if (AthleteSyncManager.getSharedInstance().areAthletesPulling()) {
            return;
        }
        AthleteSyncManager.getSharedInstance().getAthletes();
    }

    @Subscribe
    public void athleteSync(AthleteSyncEvent event) {
        // Failure is handled like success: the list is reloaded from the database, which also ends
        // the spinner, so a failed pull still leaves the local athletes showing.
        switch (event.eventType) {
            case ATHLETE_SYNC_STARTED: {
                if (mPullToRefreshLayout != null) {
                    if (!mPullToRefreshLayout.isRefreshing()) {
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                }
                break;
            }
            case ATHLETE_SYNC_ENDED:
            case ATHLETE_SYNC_FAILED: {
                getAthletesFromDatabase();
                checkIfEmpty();
                break;
            }
        }
    }

    @Override
    public List<Person> getPersonsForDisplay() {
        return mAthletes;
    }

    /**
     * Also the only place the refresh spinner is stopped, so each pull must end in a sync event
     * for the spinner to clear.
     */
    private void getAthletesFromDatabase() {
        mAthletes = PersonDAO.getAllAthletes(getActivity().getContentResolver());
        if (mCustomPersonAdapter != null) {
            mCustomPersonAdapter.notifyDataSetChanged();
        }
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
        checkIfEmpty();
    }

    private void handleNewAthlete(Person p) {
        ContentResolver resolver = getActivity().getContentResolver();
        // An athlete already stored under the same GUID is reused, so adding it again does not
        // create a second row.
        Person person = PersonDAO.findPersonByGuId(resolver, p.getGuId());
        if (person == null) {
            person = p;
            person.persistToDatabase(resolver);
        }
        PersonDAO.addPersonAsAthlete(resolver, person);
        // Offline, the athlete is only stored locally; online, the server call runs behind a
        // progress dialog that both response paths dismiss.
        if (NetworkUtils.isOnline()) {
            showDialog("Adding to team");
            AthleteSyncManager.getSharedInstance().addTeammate(person, new ResponseHandler() {
                @Override
                public void callEnded(boolean success, JSONObject result, int statusCode) {
                    super.callEnded(success, result, statusCode);
                    dismissDialog();
                }

                @Override
                public void callEndedWithTextResponse(boolean success, String response) {
                    super.callEndedWithTextResponse(success, response);
                    dismissDialog();
                }
            });
        }

        // A GUID containing '@' is logged as a custom athlete.
        boolean isCustom = person.getGuId().contains("@");
        FilterAnalytics.logAddAthleteSource("TeamScreen", isCustom);
        // saveAthlete reloads the list and the empty view so the new athlete shows up.
        saveAthlete(person);
    }

    private void showDialog(String message) {
        // The dialog needs an attached activity; when detached, nothing is shown or locked.
        if(getActivity() == null){
            return;
        }
        UIUtils.lockOrientation(getActivity());
        // Indeterminate and cancelable are both true, so the user can back out of the dialog while
        // the request continues; orientation stays locked until dismissDialog.
        mLoadingDialog = ProgressDialog.show(getActivity(), "", message, true, true);
    }

    private void dismissDialog() {
        // Each step is guarded because the server reply can arrive when the dialog was never
        // shown, was already cancelled by the user, or the activity is gone.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        if(getActivity() != null){
            UIUtils.unlockOrientation(getActivity());
        }
    }

    /**
     * Stores the person if no row has its GUID, marks it as an athlete, then reloads the list and
     * the empty view.
     */
    private void saveAthlete(Person person) {
        ContentResolver resolver = getActivity().getContentResolver();
        if (PersonDAO.findPersonByGuId(resolver, person.getGuId()) == null) {
            person.persistToDatabase(resolver);
        }
        PersonDAO.addPersonAsAthlete(resolver, person);
        getAthletesFromDatabase();
    }
}
