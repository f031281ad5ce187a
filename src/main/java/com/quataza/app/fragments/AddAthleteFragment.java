/*
 * Dialog that collects an athlete's name and an optional email, builds a Person from them and
 * hands it to the caller's Callback. handleNewAthlete first checks the input, then branches on
 * whether an email was given. With an email, it checks the local store for an existing athlete.
 * When online it also asks the server for a teammate with that email; when offline it keys the new
 * athlete by the email. Without an email, it keys the athlete by the logged-in account id and name
 * and checks the local store for a duplicate. While work runs, a progress dialog is shown and
 * orientation is locked; dismissDialog closes the progress dialog, unlocks orientation and closes
 * this fragment.
 */
package com.quataza.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.models.Person;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.network.PersonSync;
import com.quataza.app.production.R;
import com.quataza.app.utils.DialogHelper;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NetworkUtils;
import com.quataza.app.utils.UIUtils;

import org.json.JSONObject;

public class AddAthleteFragment extends DialogFragment {

    private EditText mAthleteName;
    private EditText mAthleteEmail;
    private Callback mCallback;

    /**
     * Progress dialog created by showDialog. It stays null until the first validated attempt,
     * which is why dismissDialog checks for null.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * The callback is set only through this factory, and saveAthlete calls it without a null
     * check. A dialog rebuilt by the system has none and closes in onResume.
     */
    public static AddAthleteFragment newInstance(Callback callback) {
        AddAthleteFragment fragment = new AddAthleteFragment();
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
        // Rebuilt by the system (after a configuration change or a restored process), the dialog
        // has lost its callback, so it closes rather than add an athlete that nobody receives.
        if (mCallback == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Add Athlete");
        View view = inflater.inflate(R.layout.fragment_add_athlete, container, false);

        mAthleteName = (EditText) view.findViewById(R.id.athlete_name);
        mAthleteEmail = (EditText) view.findViewById(R.id.athlete_email);
        TextView addAthleteButton = (TextView) view.findViewById(R.id.addAthleteButton);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addAthleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNewAthlete();
            }
        });

        // Done on the email keyboard submits, just as the add button does. Returning false for any
        // other action leaves it to the default handling.
        mAthleteEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleNewAthlete();
                    return true;
                }
                return false;
            }
        });

        // Next on the name keyboard moves focus to the email field instead of the default focus
        // order.
        mAthleteName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    mAthleteEmail.requestFocus();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Reads both fields and rejects bad input with a toast, keeping the dialog open. Valid input
     * shows the progress dialog, and every path that goes on to save or report a duplicate ends in
     * dismissDialog.
     */
    private void handleNewAthlete() {
        final String name = mAthleteName.getText().toString();
        final String athleteEmail = mAthleteEmail.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(getActivity(), "Name cannot be empty.", Toast.LENGTH_SHORT).show();
        } else {
            // An empty email is allowed. Only a non-empty email must match the platform's email
            // pattern.
            if (!athleteEmail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(athleteEmail).matches()) {
                Toast.makeText(getActivity(), "Email Address not valid.", Toast.LENGTH_SHORT).show();
            } else {
                showDialog("Adding Athlete...");
                // Splits at the first space only. "Ann Marie Lee" gives first name "Ann" and last
                // name "Marie Lee", and a single word leaves the last name unset.
                String[] nameSplit = name.split(" ", 2);
                final Person athlete = new Person();
                if (nameSplit.length > 1) {
                    athlete.setLastName(nameSplit[1]);
                }
                athlete.setFirstName(nameSplit[0]);
                final boolean hasEmail = !athleteEmail.isEmpty();
                if (hasEmail) {
                    // A person stored locally under this account email who is already an athlete
                    // is reported as a duplicate, and nothing is saved.
                    Person athleteEmailPerson = PersonDAO.findPersonByAccountEmail(getActivity().getContentResolver(), athleteEmail);
                    if (athleteEmailPerson != null && PersonDAO.isPersonAthlete(getActivity().getContentResolver(), athleteEmailPerson)) {
                        showAthleteExistsAlert(athleteEmail);
                        dismissDialog();
                    } else {
                        if (NetworkUtils.isOnline()) {
                            // Online, the server is asked for a teammate with this email, and the
                            // answer arrives asynchronously in the handler below.
                            AthleteSyncManager.getSharedInstance().getTeammateForEmail(athleteEmail, new PersonSync.PersonResponseHandler() {
                                @Override
                                public void callEnded(boolean success, Person person) {
                                    // Once the dialog has left its activity (closed by the user or
                                    // with its screen), the answer is dropped, as on the paths
                                    // below that check the activity.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // On success, the server's person is saved in place of the one
                                    // built here, after its email is set to the typed value. The
                                    // user is told the email already belongs to that person.
                                    if (success) {
                                        person.setEmailId(athleteEmail);
                                        showExistingAthleteAlert(athleteEmail, person.getName());
                                        saveAthlete(person);
                                    } else {
                                        // No match on the server: the new athlete is keyed by a
                                        // guid of "email:" followed by the typed email.
                                        athlete.setEmailId(athleteEmail);
                                        athlete.setGuId("email:" + athleteEmail);
                                        saveAthlete(athlete);
                                    }
                                    dismissDialog();
                                }

                                @Override
                                public void onFailure(int responseCode, JSONObject obj) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    Toast.makeText(getActivity(), "Error Saving Athlete", Toast.LENGTH_SHORT).show();
                                    dismissDialog();
                                }
                            });
                        } else {
                            // Offline, no lookup is made, and the athlete gets the same
                            // email-based guid as when the server finds no match.
                            athlete.setEmailId(athleteEmail);
                            athlete.setGuId("email:" + athleteEmail);
                            if (getActivity() != null) {
                                saveAthlete(athlete);
                                dismissDialog();
                            }
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        // Without an email, the guid is the logged-in account id, a colon and the
                        // value of getName. The same name entered twice under one account
                        // therefore gives the same guid and is caught as a duplicate just below.
                        athlete.setGuId(LoginUtils.getLoggedInAccountId() + ":" + athlete.getName());
                        Person nameEmailPerson = PersonDAO.findPersonByGuId(getActivity().getContentResolver(), athlete.getGuId());
                        if (nameEmailPerson != null && PersonDAO.isPersonAthlete(getActivity().getContentResolver(), nameEmailPerson)) {
                            showAthleteExistsAlert(athlete.getName());
                            dismissDialog();
                        } else {
                            saveAthlete(athlete);
                            dismissDialog();
                        }
                    }
                }


                // Runs straight after the branches above, before any server answer arrives, so the
                // source is logged for every attempt that passes validation. The screen is judged
                // by the hosting activity's type.
                if (getActivity() instanceof PlayMovieNativeActivity) {
                    FilterAnalytics.logAddAthleteSource("PlaybackScreen", hasEmail);
                } else {
                    FilterAnalytics.logAddAthleteSource("RecordScreen", hasEmail);
                }

            }
        }
    }

    /**
     * Shown on the hosting activity through DialogHelper. Its OK button closes this fragment and
     * runs dismissDialog.
     */
    private void showExistingAthleteAlert(String athleteEmail, String memberName) {
        DialogHelper.showDialog(getActivity(), null, athleteEmail + " already exists on Hudl Technique as " + memberName + ".", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                dismissDialog();
            }
        }, null, null);
    }

    /**
     * The argument is whichever value identified the duplicate: the email on the email path, or
     * the name on the name path. OK closes this fragment and runs dismissDialog.
     */
    private void showAthleteExistsAlert(String athleteName) {
        DialogHelper.showDialog(getActivity(), null, athleteName + " already exists on your athlete list.", "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                dismissDialog();
            }
        }, null, null);
    }

    /**
     * Locks orientation so a rotation does not rebuild the screen while a lookup is pending. The
     * progress dialog is indeterminate and can be cancelled by the user.
     */
    private void showDialog(String text) {
        UIUtils.lockOrientation(getActivity());
        mLoadingDialog = ProgressDialog.show(getActivity(), "", text, true, true);
    }

    /**
     * Can run more than once, as it does from the alert buttons after the save paths. The null and
     * isShowing checks skip a progress dialog that is already gone, and orientation is unlocked
     * only while the fragment is still attached to an activity.
     */
    private void dismissDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
        if (getActivity() != null) {
            UIUtils.unlockOrientation(getActivity());
        }
        dismiss();
    }

    /**
     * Hands the person to the caller first, then logs the event. mCallback must be non-null here.
     */
    private void saveAthlete(Person athlete) {
        mCallback.addedAthlete(athlete);
        Analytics.logEvent("NewAthleteAdded", null);
    }

    /**
     * Receives each person the dialog saves, whether it was built from the typed fields or
     * returned by the server.
     */
    public interface Callback {
        void addedAthlete(Person person);
    }
}
