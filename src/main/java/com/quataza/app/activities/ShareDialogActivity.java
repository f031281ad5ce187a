/*
 * Shows a full-screen, dimmed dialog for sharing one stored video with email recipients. onCreate
 * loads the video by the database id in the intent, wires the search box, comment box and contact
 * list, then readContacts asks for the contacts permission if needed and starts LoadContactsTask.
 * That task gathers hidden, saved, local-person and address-book contacts in the background and
 * pushes copies into mAllContacts on the UI thread. Selecting, typing or swiping contacts changes
 * selectionCount, the title and whether the send item is enabled; swiped addresses go to a hidden
 * preference store and chosen addresses to a saved store keyed by timestamps. Sending builds a
 * VideoShareRequest, with an upload payload when the video is not yet on the cloud, hands it to
 * VideoShareManager and closes the screen.
 */
package com.quataza.app.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elritec.quataza.upload.models.ShareRecipient;
import com.elritec.quataza.upload.models.VideoCreatePayLoad;
import com.elritec.quataza.upload.models.VideoSharePayload;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.squareup.picasso.Picasso;
import com.quataza.app.adapters.ContactDataSource;
import com.quataza.app.adapters.CustomContactAdapter;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Contact;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.network.ActivitySyncManager;
import com.quataza.app.network.HttpHelper;
import com.quataza.app.network.VideoAnalytics;
import com.quataza.app.network.VideoShareManager;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.PermissionsUtils;
import com.quataza.app.view.KeyboardCaptureEditText;
import com.quataza.app.view.SwipeToDismissViewListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own adapter's ContactDataSource: the adapter reads whichever list
 * getContactsForDisplay returns, so mAllContacts and searchContacts are changed in place and each
 * change is followed by notifyDataSetChanged.
 */
public class ShareDialogActivity extends QuatazaActivity implements ContactDataSource {
    protected final static String TAG = ShareDialogActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 2;

    /**
     * Thumbnail size; Picasso resizes to one pixel less on each side, so 140 gives a 139 by 139
     * tile.
     */
    int mThumbWidth = 140;
    int mThumbHeight = 140;

    /**
     * Filled only by the send handler, from the selected contacts that are not hidden, then read
     * by prepareVideoShareData and the analytics call before being cleared.
     */
    ArrayList<Contact> mRecipientList = new ArrayList<>();
    /**
     * Rebuilt on every change of the search text and shown in place of mAllContacts while that
     * text is not empty.
     */
    ArrayList<Contact> searchContacts = new ArrayList<>();

    // Set of contacts that are explicitly hidden by user
    ArrayList<Contact> mHiddenEmails = new ArrayList<>();

    /**
     * Master list of shown contacts, created in onCreate only after the video loads;
     * onCreateOptionsMenu checks it for null because it stays null when onCreate finishes early.
     */
    private ArrayList<Contact> mAllContacts;
    private EditText mShareComment;
    private KeyboardCaptureEditText mShareSearch;
    private ImageView mShareClear;
    private LinearLayout mCommentHolder;
    private LinearLayout mContactLoadingLayout;

    Video shareVideo;
    /**
     * True while the search text is a whole valid email address; it enables the send item and
     * makes sending add that address first.
     */
    private boolean isEmailInputValid = false;
    private CustomContactAdapter mContactAdapter;
    /**
     * Kept by counting up and down rather than by scanning isSelected flags, so it stays right
     * only while every selection change goes through toggleContactSelection or
     * updateOrAddContactEmailSelection.
     */
    private int selectionCount = 0;
    /**
     * Set once loading ends or is skipped; it gates swipe-to-dismiss and keeps onRestart from
     * reloading a finished list.
     */
    private boolean areContactsLoaded = false;
    private LoadContactsTask mLoadContactTask;

    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Name of the preference file whose entries map a timestamp key to a previously chosen email
     * address.
     */
    private static String contactPreferenceStore() {
        return VideoShareManager.contactPreferenceStore();
    }

    /**
     * Name of the preference file whose entries use the hidden email address as both key and
     * value.
     */
    private static String hiddenContactPreferenceStore() {
        return VideoShareManager.contactHiddenPreferenceStore();
    }

    /**
     * Fills the upload payload used when the video has no cloud copy yet; ids come from shareVideo
     * while tag, date and directory come from the video argument, which the send handler passes as
     * shareVideo itself.
     */
    private void prepareUploadData(VideoCreatePayLoad videoUpload, Video video) {
        Log.d(TAG, "><> Video has NO cloud info - NOT uploaded - So share with implicit upload...");

        // Add player info
        Person tagged = video.getTaggedPerson();
        // Person fields pass through HttpHelper.getNonNullParam before going into the payload.
        videoUpload.playerGuid = HttpHelper.getNonNullParam(tagged.getGuId());
        videoUpload.playerName = HttpHelper.getNonNullParam(tagged.getName());
        videoUpload.playerEmailId = HttpHelper.getNonNullParam(tagged.getEmailId());

        // Add the required video fields to upload request -
        // videoId, videoName, videoSportName, videoRecordingDate, hasTelestration, videoPrivacy, videoDirectoryPath
        videoUpload.videoId = shareVideo.getDatabaseId();
        videoUpload.videoGuId = shareVideo.getVideoId();
        // A missing tag or tag text falls back to the default technique string, and a missing
        // sub-tag to the default sport string, so name and sport always carry a value.
        if (video.getVideoTag() != null && video.getVideoTag().getTag() != null) {
            videoUpload.videoName = video.getVideoTag().getTag();
        } else {
            videoUpload.videoName = getResources().getString(R.string.default_tag_technique);
        }
        if (video.getVideoTag() != null && video.getVideoTag().getSubTag() != null) {
            videoUpload.sport = video.getVideoTag().getSubTag();
        } else {
            videoUpload.sport = getResources().getString(R.string.default_tag_sport);
        }
        // The recording date is turned into the absolute date parameter format of
        // VideosSyncManager.
        videoUpload.videoRecordingDateString = VideosSyncManager.convertToAbsoluteDateParam(video.getRecordingDate());
        // The uploaded video is always marked public; telestration follows whether the video is a
        // review.
        videoUpload.isPublic = true;
        videoUpload.hasTelestration = shareVideo.isReview();
        videoUpload.videoDirectoryPath = video.getDirectory();
    }

    /**
     * Builds the share part of the request; it relies on mRecipientList having been filled by the
     * send handler, adding one recipient per contact in that list's order.
     */
    private void prepareVideoShareData(VideoShareRequest shareRequest) {
        // Add the required video share fields to the share request
        VideoSharePayload videoShare = shareRequest.newVideoShare();

        // Add email content
        String title = "Quataza";
        // A video tagged "untagged" (any case) falls back to the "Quataza" title.
        if (shareVideo.getVideoTag() != null && !shareVideo.getVideoTag().getTag().equalsIgnoreCase("untagged")) {
            title = shareVideo.getVideoTag().getTag();
        }

        // For a video tagged "Serve" the subject reads "Your Serve video is ready."
        videoShare.subject = "Your " + title + " video is ready.";

        videoShare.message = "Hi,\n" +
                "\n" +
                "I've shared a video with you. You can preview the video online or watch in slow motion on your Quataza app.\n" +
                "\n" +
                "Thanks";

        // The signature takes the name of the logged-in person at send time.
        videoShare.signature = "From " + LoginUtils.getLoggedInPerson().getName();

        // Set the local video id and guid
            videoShare.videoId = shareVideo.getDatabaseId();

            videoShare.videoGuId = shareVideo.getVideoId();

        // Add the required recipients fields to the share request - firstName, lastName, email, accountId
        for (Contact contact : mRecipientList) {
            // Each recipient object is created by the request and then copied from the contact.
            ShareRecipient shareRecipient = shareRequest.newRecipient();
            prepareRecipientFromContact(shareRecipient, contact);
            videoShare.recipients.add(shareRecipient);
        }
    }

    /**
     * Window features must be requested before setContentView, so the action bar feature and
     * window attributes are set first, then the layout, then the views and listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // Dims the screen behind at half strength while the window itself fills the screen fully
        // opaque.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        setContentView(R.layout.activity_share);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Set title
        getActionBar().setTitle("Share");

        // A missing extra gives id 0; an id with no matching video of the logged-in person makes
        // the load below fail and the screen close.
        final long videoDbId = getIntent().getLongExtra("extra_videoid", 0);

        ImageView thumbnail = (ImageView) findViewById(R.id.share_image_thumbnail);
        mShareComment = (EditText) findViewById(R.id.share_comment_input);
        mShareSearch = (KeyboardCaptureEditText) findViewById(R.id.share_search_box);
        mShareClear = (ImageView) findViewById(R.id.share_clear_search);
        mCommentHolder = (LinearLayout) findViewById(R.id.comment_holder);
        mContactLoadingLayout = (LinearLayout) findViewById(R.id.contact_loading_layout);

        // Closing the keyboard brings back the comment area that a touch on the search box hid.
        mShareSearch.setDismissListener(new KeyboardCaptureEditText.EditTextKeyboardListener() {
            @Override
            public void keyboardDismissed() {
                resetCommentVisibility();
            }
        });

        // Only the IME "next" action is consumed; other actions return false so the default
        // handling still runs.
        mShareSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The "next" action adds the typed email address as a selected recipient
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (isValidEmail(mShareSearch.getText())) {
                        updateOrAddContactEmailSelection(mShareSearch.getText().toString());

                        // Clearing the text also fires afterTextChanged, which empties the search
                        // results and resets isEmailInputValid.
                        mShareSearch.setText("");

                        hideKeyboard(mShareSearch);
                        resetCommentVisibility();
                    } else {
                        Toast.makeText(ShareDialogActivity.this, "Please use a valid email address.", Toast.LENGTH_SHORT)
                                .show();
                    }
                    handled = true;
                }

                return handled;
            }
        }
        );

        // One listener serves both text boxes, hiding the keyboard whenever either loses focus.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hide the keyboard when focus is lost
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        };

        mShareSearch.setOnFocusChangeListener(listener);

        mShareComment.setOnFocusChangeListener(listener);

        // Hides the comment area to give the list room; returning false lets the touch still focus
        // the box and place the cursor.
        mShareSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentHolder.setVisibility(View.GONE);
                return false;
            }
        });

        mShareSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                searchContacts.clear();

                if (text.length() > 0) {
                    mShareClear.setVisibility(View.VISIBLE);
                } else {
                    mShareClear.setVisibility(View.GONE);
                }

                for (Contact contact : mAllContacts) {
                    if (contact.getName() != null && contact.getName().toLowerCase().contains(text.toLowerCase())) {
                        searchContacts.add(contact);
                    } else if (contact.getEmail() != null && contact.getEmail().toLowerCase().contains(text.toLowerCase())) {
                        searchContacts.add(contact);
                    }
                }

                // The send item's state depends on this flag, so the menu is rebuilt after every
                // edit.
                isEmailInputValid = isValidEmail(text);
                invalidateOptionsMenu();
                mContactAdapter.notifyDataSetChanged();
            }
        });

        // Clearing the search restores the full list, hides the keyboard and shows the comment
        // area again.
        mShareClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareClear.setVisibility(View.GONE);
                mShareSearch.setText("");
                hideKeyboard(mShareSearch);
                resetCommentVisibility();
            }
        });

        // Load the share video object
        shareVideo = VideoDAO.findMyVideoByDBId(getContentResolver(), videoDbId, LoginUtils.getLoggedInPersonDBId());

        // Without a video nothing can be shared; a toast explains why the screen closes.
        if (shareVideo == null) {
            Toast.makeText(this, "Error loading the video.", Toast.LENGTH_SHORT).show();
            // Nothing can be shared, so the screen closes; the contact list is never set up.
            finish();
            return;
        }

        // A cloud video shows its remote thumbnail URL; a local one uses its thumbnail file.
        if (shareVideo.isOnCloud()) {
            useUrlForVideoTile(this, shareVideo.getVideoCloudInfo().getThumbnailUrl(), thumbnail);
        } else {
            useThumbFileForVideoTile(shareVideo.getThumbnailPath(), this, thumbnail);
        }

        // When tapping a video, immediately open the video preview.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video is looked up again at tap time and previewed only if its file exists
                // on the device; otherwise a toast says it is not downloaded.
                Video video = VideoDAO.findVideoByDBId(getContentResolver(), videoDbId, false, false);
                if (video != null && video.doesVideoFileExist()) {
                    Intent intent = new Intent(ShareDialogActivity.this, PlayMovieNativeActivity.class);
                    intent.putExtra("com.quataza.extras.videoId", videoDbId);
                    intent.putExtra("com.quataza.extras.previewTitle", "Share Preview");
                    startActivity(intent);
                } else {
                    Toast.makeText(ShareDialogActivity.this, getResources().getString(R.string.video_not_downloaded), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        mAllContacts = new ArrayList<>();
        // The adapter gets this activity as its data source, so it always lists
        // getContactsForDisplay.
        mContactAdapter = new CustomContactAdapter(this, R.layout.custom_contact_item, this);
        ListView contactsListView = (ListView) findViewById(R.id.share_recipient_list);
        contactsListView.setAdapter(mContactAdapter);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list on screen, which is searchContacts while
                // filtering, so the contact is fetched from that same list.
                Contact selectedContact = getContactsForDisplay().get(position);
                toggleContactSelection(selectedContact);

                hideKeyboard(mShareComment);
                hideKeyboard(mShareSearch);
                resetCommentVisibility();

                // Clearing the search after a pick returns the view to the full contact list.
                if (mShareSearch.getText().length() > 0) {
                    mShareSearch.setText("");
                }

                mContactAdapter.notifyDataSetChanged();
            }
        });

        // Swiping is blocked until loading ends, because every progress update refills
        // mAllContacts from the background list, which knows nothing of a swipe and would bring
        // the removed contact back.
        SwipeToDismissViewListener dismissListener = new SwipeToDismissViewListener(contactsListView,
                new SwipeToDismissViewListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return areContactsLoaded;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions come in descending order, so removing 5 before 2 keeps the
                        // lower index valid; the contact is stored as hidden, taken out of the
                        // shown list, and also removed by object from mAllContacts for when the
                        // shown list is searchContacts.
                        for (int position : reverseSortedPositions) {
                            Contact contact = (Contact) mContactAdapter.getItem(position);
                            addContactToHidden(contact);
                            getContactsForDisplay().remove(position);
                            mContactAdapter.notifyDataSetChanged();
                            mAllContacts.remove(contact);
                        }

                        mContactAdapter.notifyDataSetChanged();

                    }
                }
        );

        contactsListView.setOnTouchListener(dismissListener);
        contactsListView.setOnScrollListener(dismissListener.makeScrollListener());

        // The task is only created here; readContacts runs it now or after the permission answer.
        mLoadContactTask = new LoadContactsTask();
        readContacts();
    }

    /**
     * Cancels a running or still pending load; a cancelled AsyncTask never reaches onPostExecute,
     * so the loading panel stays until onRestart starts a new one.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mLoadContactTask != null && !mLoadContactTask.isCancelled()) {
            mLoadContactTask.cancel(true);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load that onStop cancelled before it completed starts again with a new task, as an
        // AsyncTask runs only once. One still waiting for the permission answer is run by it.
        if (mLoadContactTask != null && mLoadContactTask.isCancelled() && !areContactsLoaded) {
            boolean wasStarted = mLoadContactTask.getStatus() != AsyncTask.Status.PENDING;
            mLoadContactTask = new LoadContactsTask();
            if (wasStarted) {
                readContacts();
            }
        }
    }

    /**
     * A grant reruns readContacts, which now passes the check and starts the task. A denial, or an
     * empty result when the request is interrupted, ends loading with an empty list, saves the
     * denial and shows an alert; the saved answer stops readContacts from asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readContacts();
                } else {
                    markLoadingComplete();
                    PermissionsUtils.savePermissionResponse(Manifest.permission.READ_CONTACTS, false);
                    PermissionsUtils.showMissingPermissionAlert(this, R.string.contacts_permission_title, R.string.contacts_permission_message);
                    return;
                }
            }
        }
    }

    /**
     * From Android 6.0 without the permission, it asks only when no earlier answer is saved; with
     * a saved answer it ends loading at once, so then neither the saved, hidden nor local-person
     * contacts load either, as all of them are gathered by the task.
     */
    private void readContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                Boolean status = PermissionsUtils.getPermissionStatus(Manifest.permission.READ_CONTACTS);
                if (status == null) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSION_REQUEST_READ_CONTACTS);
                } else {
                    markLoadingComplete();
                }
                return;
            }
        }

        // The task instance is created in onCreate, or in onRestart after a cancelled load, and an
        // AsyncTask can execute only once.
        // The thread pool executor keeps it from queuing behind serial AsyncTasks.
        mLoadContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads every hidden entry in key order; each value must be a String, and values that are not
     * valid addresses are skipped.
     */
    private void loadHiddenContacts(ArrayList<Contact> hiddens) {
        SharedPreferences sharedPrefs = getSharedPreferences(hiddenContactPreferenceStore(), MODE_PRIVATE);
        Map<String, ?> all = sharedPrefs.getAll();
        TreeMap<String, ?> sortedSavedEmails = new TreeMap<>(all);

        for (String saveKey : sortedSavedEmails.keySet()) {
            String entry = (String) sortedSavedEmails.get(saveKey);

            Contact contact = new Contact();
            if (isValidEmail(entry)) {
                contact.setEmail(entry);
                hiddens.add(contact);
            }
        }
    }

    /**
     * Keys are millisecond timestamps stored as strings, which the TreeMap sorts as text;
     * inserting each at index 0 reverses that, so with keys "1000" and "2000" the address under
     * "2000" is listed first. Text order equals number order while all keys have the same digit
     * count. Addresses already hidden are left out.
     */
    private void loadSavedContacts(ArrayList<Contact> hiddens, ArrayList<Contact> contacts) {
        SharedPreferences sharedPrefs = getSharedPreferences(contactPreferenceStore(), MODE_PRIVATE);
        Map<String, ?> all = sharedPrefs.getAll();
        TreeMap<String, ?> sortedSavedEmails = new TreeMap<>(all);

        for (String saveKey : sortedSavedEmails.keySet()) {
            String entry = (String) sortedSavedEmails.get(saveKey);

            Contact contact = new Contact();
            contact.setEmail(entry);
            if (contact.getEmail() != null && isValidEmail(contact.getEmail()) && !hiddens.contains(contact)) {
                contacts.add(0, contact);
            }
        }
    }

    /**
     * A null URI counts as present. A content URI is opened through the ContentResolver and
     * decoded, with any exception meaning absent; any other URI is decoded as a file path. It
     * returns true only when a Drawable comes out.
     */
    private boolean checkPhotoUriExists(Uri photoUri) {
        if (photoUri != null) {
            Drawable d;
            if (ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme())) {
                try {
                    InputStream is = getContentResolver().openInputStream(photoUri);
                    d = Drawable.createFromStream(is, null);
                } catch (Exception e) {
                    return false;
                }
            } else {
                d = Drawable.createFromPath(photoUri.toString());
            }

            return d != null;
        }

        return true;
    }

    private Uri getPhotoUriForContactId(long contactId) {
        Cursor cursor = null;
        try {
            String where = ContactsContract.Data.CONTACT_ID + "=" + contactId
                    + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo
                    .CONTENT_ITEM_TYPE + "'";
            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, null, null);

            if (cursor == null) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed in finally on every path, before the URI is built.
            if (cursor != null) {
                cursor.close();
            }
        }

        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Adds people from the local database who have an email and an account other than the
     * logged-in one; anyone without an account id, or every person when no account is logged in,
     * is skipped.
     */
    private void loadOwnerContacts(ArrayList<Contact> hiddenContacts, ArrayList<Contact> contacts) {
        for (Person person : PersonDAO.getAllPeople(getContentResolver())) {
            if (person.getAccountId() == null || LoginUtils.getLoggedInAccountId() == null
                    || LoginUtils.getLoggedInAccountId().equalsIgnoreCase(person.getAccountId())) {
                continue;
            }

            Contact contact = new Contact();
            if (person.getEmailId() != null && !person.getEmailId().isEmpty()) {
                contact.setEmail(person.getEmailId());
                // The account id is parsed as a number and becomes the contact id, which later
                // goes to the recipient's accountId.
                contact.setId(Long.parseLong(person.getAccountId()));
                contact.setName(person.getFirstName(), person.getLastName());
                contact.setImageUrl(person.getProfilePicUrl());

                // A match in the hidden list is swapped in at that list's end, so the person stays
                // hidden; a match among contacts is swapped in at the same place; anyone new goes
                // after the saved contacts.
                int existingIndex;
                if ((existingIndex = hiddenContacts.indexOf(contact)) >= 0) {
                    // Replace to get the local DB Person info
                    hiddenContacts.remove(existingIndex);
                    hiddenContacts.add(contact);
                } else if ((existingIndex = contacts.indexOf(contact)) >= 0) {
                    // Replace to get the local DB Person info
                    contacts.remove(existingIndex);
                    contacts.add(existingIndex, contact);
                } else {
                    contacts.add(contact);
                }
            }
        }
    }

    /**
     * Slides the loading panel down by its own height while fading it out over 500 ms, and sets
     * the loaded flag even when no panel exists.
     */
    private void markLoadingComplete() {
        if (mContactLoadingLayout != null) {
            mContactLoadingLayout.animate()
                    .yBy(mContactLoadingLayout.getMeasuredHeight())
                    .setDuration(500)
                    .alpha(0.0f)
                    .start();
        }

        areContactsLoaded = true;
    }

    /**
     * Flips the contact's flag, moves the count by one in the matching direction, then refreshes
     * title and send item.
     */
    private void toggleContactSelection(Contact selectedContact) {
        boolean wasToSelect = !selectedContact.isSelected();

        if (!wasToSelect) {
            selectionCount--;
        } else {
            selectionCount++;
        }

        selectedContact.setSelected(wasToSelect);
        updateSelectedCount();
    }

    /**
     * Picasso resizes to the tile size and crops from the centre, so the thumbnail fills the
     * square.
     */
    private void useUrlForVideoTile(Context mContext, String thumbnailUrl, ImageView thumbnailView) {
        // Let's use Picasso
        Picasso.with(mContext).load(thumbnailUrl).resize(mThumbWidth - 1, mThumbHeight - 1)
                .centerCrop().into(thumbnailView);

    }

    // Load tile from the local thumbnail file
    private void useThumbFileForVideoTile(String filePath, Context mContext, ImageView thumbnailView) {
        // Without a thumbnail path the tile is left as it is.
        if (filePath == null) {
            return;
        }

        Picasso.with(mContext).load(new File(filePath)).resize(mThumbWidth - 1, mThumbHeight - 1)
                .centerCrop().into(thumbnailView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_dialog_activity_action_menu, menu);

        MenuItem sendItem = menu.findItem(R.id.action_share_send);

        if ((mAllContacts != null && getSelectedCount() > 0) &&
                (mShareSearch != null && mShareSearch.getText().toString().isEmpty())) {
            sendItem.setEnabled(true);
        } else if (isEmailInputValid) {
            sendItem.setEnabled(true);
        } else {
            sendItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sending runs in order: add the typed address, re-key every selected address in the
            // saved store, build the request, cache it, upload or share, log, then close.
            case R.id.action_share_send:
                SharedPreferences sharedPrefs = getSharedPreferences(contactPreferenceStore(), MODE_PRIVATE);

                String enteredSearch;
                // A valid typed address is added and selected before the count is checked, so it
                // is sent even when nothing else was picked.
                if (isEmailInputValid) {
                    enteredSearch = mShareSearch.getText().toString();
                    updateOrAddContactEmailSelection(enteredSearch);
                }

                // The snapshot is read after that addition, which SharedPreferences apply makes
                // visible in memory at once, so a new address is found here and given a fresh key.
                Map<String, ?> all = sharedPrefs.getAll();
                TreeMap<String, ?> sortedSavedEmails = new TreeMap<>(all);
                Set<String> saveKeys = sortedSavedEmails.keySet();

                if (getSelectedCount() > 0) {
                    for (Contact contact : mAllContacts) {
                        // Only selected contacts that are not in the hidden list become
                        // recipients, in the order they sit in mAllContacts.
                        if (!contact.isSelected() || mHiddenEmails.contains(contact)) {
                            continue;
                        }

                        boolean isMatchFound = false;

                        for (String saveKey : saveKeys) {
                            String entry = (String) sortedSavedEmails.get(saveKey);

                            // Addresses compare without case; only the first matching key is moved
                            // to a new timestamp, which puts the address first the next time saved
                            // contacts load.
                            if (entry.equalsIgnoreCase(contact.getEmail())) {
                                isMatchFound = true;
                                updateContactPreferences(contact.getEmail(), saveKey);
                                break;
                            }
                        }

                        if (!isMatchFound) {
                            addContactToPreferences(contact.getEmail());
                        }

                        mRecipientList.add(contact);
                    }
                }

                VideoShareManager shareManager = VideoShareManager.getSharedManager();

                VideoShareRequest shareRequest = new VideoShareRequest();
                shareRequest.accountId = LoginUtils.getLoggedInAccountId();
                // A video with no cloud copy gets an upload payload plus its local comments in
                // JSON, so the share can upload it first.
                if (!shareVideo.isOnCloud()) {
                    VideoCreatePayLoad videoUpload = shareRequest.newVideoUpload();
                    prepareUploadData(videoUpload, shareVideo);
                    shareRequest.localCommentsJSON = ActivitySyncManager.activitiesToPostJSONArray(shareVideo.getComments());
                }

                // Must be not null and not empty!
                String commentBody = mShareComment.getText().toString();
                if (commentBody != null && commentBody.length() > 0) {
                    UBActivity ubActivity = UBActivity.createCommentActivity(shareVideo, QuatazaApplication.getLoggedInUser(), commentBody);
                    try {
                        // The comment's post JSON is built to a string and parsed again; if that
                        // fails the share still goes out without the comment.
                        shareRequest.commentJSON = new JSONObject(ubActivity.buildPostActivityJsonObject().toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "Can't post comment");
                        e.printStackTrace();
                    }
                }

                prepareVideoShareData(shareRequest);
                // The request is cached under the video's database id before uploadOrShare gets
                // it.
                shareManager.cacheShareReq(shareRequest, shareVideo.getDatabaseId());
                shareManager.uploadOrShare(this, shareRequest, shareVideo);
                boolean hasComment = (commentBody != null && !commentBody.isEmpty());
                // Analytics reads the recipient list and whether a comment was typed, so the list
                // is cleared only after this call.
                VideoAnalytics.logVideoShareFlowCompleteEvent(mRecipientList, hasComment);

                Toast.makeText(this, "Sharing Video.", Toast.LENGTH_SHORT).show();

                mRecipientList.clear();

                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Three cases: an address already listed is moved to the top; a hidden one is unhidden in
     * memory and in its store, then put on top; an unknown one becomes a new contact saved to the
     * preference store. It is then selected if it was not already, so retyping a selected address
     * moves it without changing the count.
     */
    private void updateOrAddContactEmailSelection(String enteredEmail) {
        if (enteredEmail == null || enteredEmail.isEmpty()) {
            return;
        }

        Contact enteredContact = getContactForEmail(enteredEmail);

        if (enteredContact != null) {
            // Move the existing contact to the top of the list
            mAllContacts.remove(enteredContact);
        } else if ((enteredContact = getContactForHiddenEmail(enteredEmail)) != null) {
            removeContactFromHidden(enteredContact);
        } else {
            enteredContact = new Contact();
            enteredContact.setEmail(enteredEmail);

            addContactToPreferences(enteredEmail);
        }

        mAllContacts.add(0, enteredContact);

        if (enteredContact.isSelected()) {
            return;
        }

        selectionCount++;
        enteredContact.setSelected(true);
        updateSelectedCount();
    }

    /**
     * Case-insensitive lookup by email in mAllContacts; the first match wins and null means none.
     */
    private Contact getContactForEmail(String enteredEmail) {
        for (Contact contact : mAllContacts) {
            if (enteredEmail.equalsIgnoreCase(contact.getEmail())) {
                return contact;
            }
        }

        return null;
    }

    /**
     * The same lookup over the hidden contacts.
     */
    private Contact getContactForHiddenEmail(String enteredEmail) {
        for (Contact contact : mHiddenEmails) {
            if (enteredEmail.equalsIgnoreCase(contact.getEmail())) {
                return contact;
            }
        }

        return null;
    }

    /**
     * Uses the current millisecond as key and steps past taken keys, so if T and T+1 are in use
     * the address goes under T+2; because apply updates memory at once, two calls in the same
     * millisecond still get different keys.
     */
    private void addContactToPreferences(String enteredEmail) {
        SharedPreferences sharedPrefs = getSharedPreferences(contactPreferenceStore(), MODE_PRIVATE);

        long timeKey = System.currentTimeMillis();
        while (!sharedPrefs.getString(String.valueOf(timeKey), "").isEmpty()) {
            timeKey++;
        }

        sharedPrefs.edit().putString(String.valueOf(timeKey), enteredEmail).apply();
    }

    /**
     * The email is both key and value, so hiding one address twice leaves one stored entry.
     */
    private void addContactToHidden(Contact contact) {
        mHiddenEmails.add(contact);
        SharedPreferences sharedPrefs = getSharedPreferences(hiddenContactPreferenceStore(), MODE_PRIVATE);
        sharedPrefs.edit().putString(contact.getEmail(), contact.getEmail()).apply();
    }

    /**
     * Removes the stored entry by its email key, matching how addContactToHidden wrote it.
     */
    private void removeContactFromHidden(Contact contact) {
        mHiddenEmails.remove(contact);
        SharedPreferences sharedPrefs = getSharedPreferences(hiddenContactPreferenceStore(), MODE_PRIVATE);
        sharedPrefs.edit().remove(contact.getEmail()).apply();
    }

    /**
     * Deletes the old key and writes the same address under a new timestamp key, found the same
     * way as in addContactToPreferences.
     */
    private void updateContactPreferences(String enteredEmailAddress, String keyToRemove) {
        SharedPreferences sharedPrefs = getSharedPreferences(contactPreferenceStore(), MODE_PRIVATE);
        sharedPrefs.edit().remove(keyToRemove).apply();

        long timeKey = System.currentTimeMillis();
        while (!sharedPrefs.getString(String.valueOf(timeKey), "").isEmpty()) {
            timeKey++;
        }

        sharedPrefs.edit().putString(String.valueOf(timeKey), enteredEmailAddress).apply();
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View viewToCheckInputMethod) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewToCheckInputMethod.getWindowToken(), 0);
    }

    private int getSelectedCount() {
        return selectionCount;
    }

    /**
     * Sets the title to "Share", "1 Recipient" or, for three, "3  Recipients", then rebuilds the
     * menu so the send item follows the new count.
     */
    private void updateSelectedCount() {
        int selectedCount = getSelectedCount();
        if (selectedCount == 0) {
            getActionBar().setTitle("Share");
        } else if (selectedCount == 1) {
            getActionBar().setTitle("1 Recipient");
        } else {
            getActionBar().setTitle(selectedCount + "  Recipients");
        }

        invalidateOptionsMenu();
    }

    /**
     * Copies names, email and the contact id, which becomes the recipient's account id.
     */
    private void prepareRecipientFromContact(ShareRecipient recipient, Contact contact) {
        recipient.firstName = contact.getFirstName();
        recipient.lastName = contact.getLastName();
        recipient.email = contact.getEmail();
        recipient.accountId = contact.getId();
    }

    /**
     * Brings back the comment area that the search box touch listener hides.
     */
    private void resetCommentVisibility() {
        if (mCommentHolder.getVisibility() == View.GONE) {
            mCommentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the search box is empty the full list is shown, otherwise the filtered one; the item
     * click and swipe handlers index into the same list.
     */
    @Override
    public List<Contact> getContactsForDisplay() {
        if (mShareSearch.getText().toString().isEmpty()) {
            return mAllContacts;
        }

        return searchContacts;
    }

    /**
     * Gathers contacts off the UI thread in stages. A progress value carries the contact list and,
     * only in its first publish, the hidden list as well.
     */
    private class LoadContactsTask extends AsyncTask<Void, ArrayList<Contact>, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // These lists belong to the background thread; the UI thread only ever receives copies
            // of them.
            ArrayList<Contact> contacts = new ArrayList<>();
            ArrayList<Contact> hiddenContacts = new ArrayList<>();

            loadHiddenContacts(hiddenContacts);
            loadSavedContacts(hiddenContacts, contacts);

            // Show the saved contacts first and hand over the hidden ones. Each update carries
            // copies, as this thread goes on changing the lists while the UI thread reads them.
            publishProgress(new ArrayList<>(contacts), new ArrayList<>(hiddenContacts));

            // Local people are merged next and shown before the slower address-book query starts.
            loadOwnerContacts(hiddenContacts, contacts);

            publishProgress(new ArrayList<>(contacts));

            // Only emails of contacts in visible groups are read, sorted by their primary display
            // name.
            String filter = String.format("%s = ?", ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP);
            String[] filters = new String[]{"1"};
            String[] projections = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds
                    .Email.DATA, ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI};
            Cursor data = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI.buildUpon()
                            .build(),
                    projections, filter, filters, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
            if (data != null) {
                try {
                    int idIndex = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                    int nameIndex = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
                    int emailIndex = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                    // Publishes every 20 rows, so the list grows on screen in steps while the
                    // query is read.
                    int cycleCount = 0;
                    while (data.moveToNext()) {
                        cycleCount++;
                        if (cycleCount == 20) {
                            publishProgress(new ArrayList<>(contacts));
                            cycleCount = 0;
                        }

                        Contact c = new Contact();

                        String nameEntry;

                        long cId = data.getLong(idIndex);
                        String emailAddress = data.getString(emailIndex);

                        // Rows without a valid address are skipped and do not add a contact.
                        if (emailAddress != null && isValidEmail(emailAddress)) {
                            c.setEmail(emailAddress);

                            nameEntry = data.getString(nameIndex);
                            // The last word is taken as the last name and the rest as the first
                            // name, so "Mary Ann Smith" gives "Mary Ann" and "Smith", and "Cher"
                            // gives "Cher" and an empty last name.
                            String[] names = nameEntry.split(" ");
                            if (names.length > 1) {
                                // Last is last name, rest is first name
                                StringBuilder fNameBuilder = new StringBuilder();
                                for (int i = 0; i < names.length - 1; i++) {
                                    fNameBuilder.append(names[i]).append(" ");
                                }

                                // Remove trailing space
                                fNameBuilder.deleteCharAt(fNameBuilder.length() - 1);

                                String fName = fNameBuilder.toString();
                                String lName = names[names.length - 1];

                                c.setName(fName, lName);
                            } else {
                                c.setName(names[0], "");
                            }

                            // Each row runs its own photo query and decode; without a decodable
                            // photo the image URL is set to null.
                            Uri photoUri = getPhotoUriForContactId(cId);
                            if (photoUri != null && checkPhotoUriExists(photoUri)) {
                                c.setImageUrl(photoUri.toString());
                            } else {
                                c.setImageUrl(null);
                            }

                            int existingIndex;
                            // Address-book entries replace matching hidden or listed contacts the
                            // same way loadOwnerContacts does, and new ones are appended.
                            if ((existingIndex = hiddenContacts.indexOf(c)) >= 0) {
                                hiddenContacts.remove(existingIndex);
                                hiddenContacts.add(c);
                            } else if ((existingIndex = contacts.indexOf(c)) >= 0) {
                                contacts.remove(existingIndex);
                                contacts.add(existingIndex, c);
                            } else {
                                contacts.add(c);

                                // Cancellation is checked only after a new contact is appended;
                                // the early return leaves the cursor to the finally block.
                                if (isCancelled()) {
                                    return true;
                                }
                            }
                        }
                    }
                } finally {
                    data.close();
                }
            }

            // The final publish carries every contact, including those added since the last batch
            // of 20.
            publishProgress(new ArrayList<>(contacts));
            return true;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Contact>... values) {
            super.onProgressUpdate(values);

            if (values.length > 0) {
                // The adapter reads mAllContacts, so it is refilled in place from the background
                // list instead of being reassigned. Contacts chosen meanwhile stay chosen: the
                // loaded contact with the same email takes the choice, an unknown one stays on top.
                ArrayList<Contact> chosen = new ArrayList<>();
                for (Contact contact : mAllContacts) {
                    if (contact.isSelected()) {
                        chosen.add(contact);
                    }
                }
                mAllContacts.clear();
                mAllContacts.addAll(values[0]);
                for (Contact contact : chosen) {
                    int index = mAllContacts.indexOf(contact);
                    if (index >= 0) {
                        mAllContacts.get(index).setSelected(true);
                    } else {
                        mAllContacts.add(0, contact);
                    }
                }
                mContactAdapter.notifyDataSetChanged();

                if (values.length > 1) {
                    // The hidden list is the background's copy, taken as it is.
                    mHiddenEmails = values[1];
                }
            }
        }

        /**
         * Runs only when the task was not cancelled, ending the loading state and enabling
         * swipe-to-dismiss.
         */
        @Override
        protected void onPostExecute(Boolean hasFinished) {
            markLoadingComplete();
        }
    }
}
