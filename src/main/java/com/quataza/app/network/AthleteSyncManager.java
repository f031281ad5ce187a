/*
 * Pulls the logged-in user's teammates from the server and reconciles them with the athletes
 * stored on the device, then posts any local athletes the server did not return. getAthletes sends
 * a window between the stored last sync time and now. On success, parseAthlete runs on a new
 * thread: it matches each returned teammate by guId or account id, stores the unmatched ones and
 * queues addTeammate for local leftovers. A static flag stops overlapping pulls, and a static bus
 * broadcasts started, ended and failed events. The last sync time lives in SharedPreferences under
 * a key built from the logged-in person's database id.
 */
package com.quataza.app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.otto.Bus;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.models.Person;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.MainThreadBus;
import com.quataza.app.utils.NetworkUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AthleteSyncManager {

	private static final String TAG = AthleteSyncManager.class.getName();

	/**
	 * Read once in the constructor, so a different login only changes the sync key after
	 * clearInstance lets getSharedInstance build a new instance.
	 */
	private Long loggedInPersonDBId;

	/**
	 * Static, so the in-progress state outlives clearInstance and is shared by every instance.
	 */
	private static boolean areAthletesPulling;

	private static AthleteSyncManager athleteSyncManager;

	private static MainThreadBus athleteSyncBus;

	/**
	 * Created on first call and reused until clearInstance drops it.
	 */
	public static AthleteSyncManager getSharedInstance() {
		if (null == athleteSyncManager) {
			athleteSyncManager = new AthleteSyncManager();
		}
		return athleteSyncManager;
	}

	private AthleteSyncManager() {
		loggedInPersonDBId = LoginUtils.getLoggedInPersonDBId();
	}

	public static void clearInstance() {
		athleteSyncManager = null;
	}

	static {
		// Built once when the class loads and kept across clearInstance, so subscribers stay
		// registered on the same bus.
		athleteSyncBus = new MainThreadBus(new Bus());
	}

	public static Bus getAthleteSyncBus() {
		return athleteSyncBus;
	}

	//Gets the last sync time stored for the user logged in
	private Date getLastAthleteSyncTime() {
		// When nothing is stored the default 0L gives the epoch start, so the first pull asks for
		// everything.
		Context context = QuatazaApplication.getContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"QuatazaPreferences", Context.MODE_PRIVATE);
		Long lastSavedTime = sharedPreferences.getLong(getAthleteSyncKey(), 0L);
		Date lastSavedDate = new Date();
		lastSavedDate.setTime(lastSavedTime);
		return lastSavedDate;
	}

	//Updates the last sync time and assigns it to the user logged in
	public void updateAthleteSyncTime(Date syncDate) {
		Context context = QuatazaApplication.getContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"QuatazaPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(getAthleteSyncKey(), syncDate.getTime());
		// apply writes the value in the background without blocking the caller.
		editor.apply();
	}

	private String getAthleteSyncKey() {
		// For person id 42 the key is "42_athlete_sync_key"; a null id gives
		// "null_athlete_sync_key".
		return this.loggedInPersonDBId + "_athlete_sync_key";
	}

	//Gets the athletes from the currently logged in user
	public void getAthletes() {
		// A pull already running makes this call return with no event posted.
		if (areAthletesPulling) return;
		getSharedInstance().athleteSyncStarted();

		String loggedInAccountId = LoginUtils.getLoggedInAccountId();

		try {
			JSONObject reqObject = HttpHelper.getDefaultJSONReqParams(loggedInAccountId);

			JSONArray identifiers = new JSONArray();

			// The teammates field is always sent as an empty array here.
			reqObject.put("teammates", identifiers);
			reqObject.put("updated_after", NetworkUtils.convertToAbsoluteDateParam(getSharedInstance()
					.getLastAthleteSyncTime()));
			// Taken before the request and handed to parseAthlete, so this instant becomes the
			// next updated_after once the parse completes.
			final Date updatedBefore = new Date();
			reqObject.put("updated_before", NetworkUtils.convertToAbsoluteDateParam(updatedBefore));

			BaseRestClient.get(QuatazaApplication.getContext(), HttpHelper.getHttpClient(),
					"", reqObject, BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {
						@Override
						public void callEnded(boolean success, JSONObject response, int statusCode) {
							if (success) {
								parseAthlete(response, updatedBefore);
							} else {
								// On failure the stored sync time is left unchanged, so the next
								// pull asks for the same window again.
								getSharedInstance().athleteSyncFailed();
							}
						}
					}));

		} catch (JSONException e) {
			getSharedInstance().athleteSyncFailed();
			e.printStackTrace();
		}

	}

	private void athleteSyncStarted() {
		areAthletesPulling = true;
		athleteSyncBus.post(new AthleteSyncEvent(AthleteSyncEvent.AthleteSyncEventType.ATHLETE_SYNC_STARTED));
	}

	private void athleteSyncEnded(Date syncDate) {
		areAthletesPulling = false;
		// Only a completed parse moves the stored sync time forward, to the updated_before value
		// sent in the request, so a change made while the answer was on its way comes next time.
		updateAthleteSyncTime(syncDate);
		athleteSyncBus.post(new AthleteSyncEvent(AthleteSyncEvent.AthleteSyncEventType.ATHLETE_SYNC_ENDED));
	}

	private void athleteSyncFailed() {
		areAthletesPulling = false;
		athleteSyncBus.post(new AthleteSyncEvent(AthleteSyncEvent.AthleteSyncEventType.ATHLETE_SYNC_FAILED));
	}

	private void parseAthlete(JSONObject response, final Date syncDate) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				ContentResolver contentResolver = QuatazaApplication.getContext().getContentResolver();
				// This list shrinks as matches are removed; whatever remains after the loop exists
				// only on the device.
				List<Person> athletesInDb = PersonDAO.getAllAthletes(contentResolver);
				JSONArray teammates = null;
				try {
					teammates = (JSONArray) response.get("teammates");
				} catch (JSONException e) {
					getSharedInstance().athleteSyncFailed();
					e.printStackTrace();
				}
				// An empty or missing teammates array counts as a failure, so the sync time is not
				// advanced and no local athletes are posted.
				if (teammates == null || teammates.length() == 0) {
					getSharedInstance().athleteSyncFailed();
					return;
				}

				for (int index = 0; index < teammates.length(); index++) {
					try {
						JSONObject teammateObject = teammates.getJSONObject(index);
						Person teammate = new Person();

						String accountId = teammateObject.getString("accountId");
						String guId = teammateObject.getString("guId");
						teammate.setGuId(guId);

						// Athletes already stored locally are skipped; what remains is pushed to the server afterwards
						boolean foundAthlete = false;
						for (Person person : athletesInDb) {
							if ((guId != null && person.getGuId() != null
									&& guId.equalsIgnoreCase(person.getGuId())) ||
									(accountId != null && person.getAccountId() != null &&
											person.getAccountId().equalsIgnoreCase(accountId))) {
								foundAthlete = true;
								// The removal is followed at once by break, so the loop never
								// steps on through the modified list.
								athletesInDb.remove(person);
								break;
							}
						}

						if (foundAthlete) continue;


						// getString yields the text "null" for a JSON null, so both forms are
						// treated as having no account.
						if (accountId != null && !accountId.equals("null")) {
							teammate.setAccountId(accountId);
							JSONObject contactInfoJSON = teammateObject.getJSONObject("contactInfo");
							String emailId = contactInfoJSON.getString("emailId");
							teammate.setEmailId(emailId);
							Person athleteInQuatazaSql = PersonDAO.findPersonByAccountEmail(contentResolver, emailId);
							// A local person with this email but no account id is deleted and
							// replaced by the server's record.
							if (athleteInQuatazaSql != null && athleteInQuatazaSql.getAccountId() == null) {
								PersonDAO.removePersonAsAthlete(contentResolver, athleteInQuatazaSql);
								PersonDAO.removePerson(contentResolver, athleteInQuatazaSql);
								athleteInQuatazaSql = null;
							}
							if (athleteInQuatazaSql == null) {
								// Asynchronous: the fetched person is stored from its callback,
								// possibly after the ended event has been posted.
								PersonSync.getPersonForAccountId(accountId, false, new PersonSync.PersonResponseHandler() {
									@Override
									public void callEnded(boolean success, Person person) {
										if (success) {
											updateOrAddInDatabase(contentResolver, person);
										}
									}

									@Override
									public void onFailure(int statusCode, JSONObject response) {
										Log.d(TAG, "Failed to save to database");
									}
								});
							} else {
								PersonDAO.addPersonAsAthlete(contentResolver, athleteInQuatazaSql);
							}
							continue;
						} else if (guId != null && guId.contains("email:")) {
							String[] guIdParts = guId.split(":");
							if (guIdParts.length == 2) {
								teammate.setEmailId(guIdParts[1]);
							}
						}
						String name = teammateObject.getString("name");
						// "Ann Marie Lee" splits once into first name "Ann" and last name "Marie
						// Lee"; a single word leaves the last name unset.
						String[] names = name.split(" ", 2);
						if (names.length > 1) {
							teammate.setLastName(names[1]);
						}
						teammate.setFirstName(names[0]);
						updateOrAddInDatabase(contentResolver, teammate);
					} catch (JSONException e) {
						e.printStackTrace();
						getSharedInstance().athleteSyncFailed();
						Log.d(TAG, "Get Video Json Object Failed " + e.getMessage());
					}
				}
				if (athletesInDb.size() > 0) {
					 for (Person person : athletesInDb) {
						 // The pushes are only queued; their results are not awaited before the
						 // sync is marked ended.
						 addTeammate(person, new ResponseHandler() {
							 @Override
							 public void callEnded(boolean success, JSONObject response, int statusCode) {
								 super.callEnded(success, response, statusCode);
							 }
						 });
					}
				}

				// The sync time only moves forward on this path, after every teammate has been
				// handled.
				getSharedInstance().athleteSyncEnded(syncDate);
			}
		}).start();
	}

	public boolean areAthletesPulling() {
		return areAthletesPulling;
	}

	private static void updateOrAddInDatabase(ContentResolver contentResolver, Person athlete) {
		// A new row is written only when no person with this guId exists; the athlete link is
		// added in both cases.
		Person athleteInDb = PersonDAO.findPersonByGuId(contentResolver, athlete.getGuId());
		if (athleteInDb == null) {
			athlete.persistToDatabase(contentResolver);
		}
		PersonDAO.addPersonAsAthlete(contentResolver, athlete);
	}

	/**
	 * The delete request identifies the teammate by guId alone.
	 */
	public void removeTeammate(Person person) {
		try {
			JSONObject reqParams = HttpHelper.getDefaultJSONReqParams(LoginUtils.getLoggedInAccountId());

			JSONArray teammates = new JSONArray();

			JSONObject teammateObject = new JSONObject();
			teammateObject.put("guId", person.getGuId());
			teammates.put(teammateObject);

			reqParams.put("teammates", teammates);
			BaseRestClient.delete(QuatazaApplication.getContext(), HttpHelper.getHttpClient(),
					"", reqParams, BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {
						@Override
						public void callEnded(boolean success, JSONObject response, int statusCode) {
							super.callEnded(success, response, statusCode);
						}
					}));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks a person up by email, then resolves the first match's account_id to a full Person
	 * through PersonSync. An empty result gives callEnded(false, null), a failed or unparsable
	 * response gives onFailure, and a JSON error while building the request reaches no handler at
	 * all.
	 */
	public void getTeammateForEmail(String email, final PersonSync.PersonResponseHandler personResponseHandler) {

		try {
			JSONObject person = new JSONObject();
			person.put("email", email);
			JSONArray persons = new JSONArray();
			persons.put(person);

			JSONObject reqParams = HttpHelper.getDefaultJSONReqParams(LoginUtils.getLoggedInAccountId());
			reqParams.put("person", persons);

			BaseRestClient.get(QuatazaApplication.getContext(), HttpHelper.getHttpClient(),
					"",
					reqParams, BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {
				@Override
				public void callEnded(boolean success, JSONObject response, int statusCode) {
					if (success) {
						JSONArray people = null;
						try {
							// A missing people key leaves this null, and that is then handled like
							// an empty result.
							people = (JSONArray) response.get("people");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (people == null || people.length() == 0) {
							personResponseHandler.callEnded(false, null);
							return;
						}
						try {
							// Only the first person in the result is used.
							JSONObject teammateObject = people.getJSONObject(0);
							PersonSync.getPersonForAccountId(teammateObject.getString("account_id"), false,
									personResponseHandler);
							// Returning here keeps onFailure from also firing after the lookup has
							// been handed to PersonSync.
							return;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					personResponseHandler.onFailure(statusCode, response);
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Posts one teammate; if building the request throws, the given handler is never called.
	 */
	public void addTeammate(Person person, ResponseHandler responseHandler) {
		try {
			JSONObject reqParams = HttpHelper.getDefaultJSONReqParams(LoginUtils.getLoggedInAccountId());

			JSONArray teammates = new JSONArray();

			JSONObject teammateObject = new JSONObject();
			teammateObject.put("name", person.getName());

			JSONObject contactInfo = new JSONObject();
			contactInfo.put("email", person.getEmailId());
			teammateObject.put("contactInfo", contactInfo);

			// The guId is the account id if present, else "email:" plus the email, else the
			// logged-in account id, a colon and the name, as in "acc9:Ann Lee".
			if (person.getAccountId() != null) {
				teammateObject.put("guId", person.getAccountId());
			} else if (person.getEmailId() != null){
				teammateObject.put("guId", "email:" + person.getEmailId());
			} else {
				teammateObject.put("guId", LoginUtils.getLoggedInAccountId()  + ":" +person.getName());
			}

			teammates.put(teammateObject);
			reqParams.put("teammates", teammates);
			BaseRestClient.post(QuatazaApplication.getContext(), HttpHelper.getHttpClient(),
					"",
					reqParams, BaseRestClient.getJsonResponseHandler(TAG, responseHandler));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
