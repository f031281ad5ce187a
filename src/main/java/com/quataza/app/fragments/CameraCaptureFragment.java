/*
 * Records video from the device camera through an OpenGL preview and manages the controls, tags
 * and counters around it. onCreateView builds the GLSurfaceView and CameraSurfaceRenderer and
 * restores the last used technique tag and athlete. onViewStateRestored wires the buttons and
 * gestures, which it finds in the hosting activity's layout. onResume opens the camera, and
 * CameraHandler, passed to the renderer, receives message 0 with a SurfaceTexture and starts the
 * preview on it. The record button moves RecordingState from OFF to ON to TURNING_OFF and queues
 * each change onto the GL thread; the recordingCompleted callback then saves or deletes the video
 * and sets up the next one, while onPause releases the camera and saves any recording still in
 * progress.
 */
package com.quataza.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.analytics.SessionHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.daos.VideoTagDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.production.R;
import com.quataza.app.recorder.TextureMovieEncoder;
import com.quataza.app.utils.BlackList;
import com.quataza.app.utils.DialogHelper;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NetworkUtils;
import com.quataza.app.utils.UIUtils;
import com.quataza.app.utils.Utils;
import com.quataza.app.view.AspectFrameLayout;
import com.quataza.app.view.ContactImageView;
import com.quataza.app.view.Drawing;
import com.quataza.app.view.RecordingTimerView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders camera frames on demand: as the SurfaceTexture frame listener it requests a GL render
 * per frame, and as the renderer callback it learns when a recording finished and how large it has
 * grown.
 */
public class CameraCaptureFragment extends Fragment implements SurfaceTexture.OnFrameAvailableListener, CameraRendererCallback {

    protected static final String TAG = "CameraCaptureFragment";

   /**
    * Highest zoom index of the open camera, set by openCamera; 0 means zoom is unsupported, and
    * ZoomListener then ignores pinches.
    */
   private static int MAX_ZOOM;

    //Boolean to check if camera preview is in the process of set-up/initialization
    boolean isPreviewProcessing = false;

    /**
     * Static, so the chosen camera side outlives this fragment instance; getSelectedCameraId reads
     * it each time the camera is opened.
     */
    private static boolean isFrontInUse;
    /**
     * Set once in onCreateView from the device blacklist; when true the switch button is hidden
     * and updateControls never touches its state.
     */
    private boolean isFrontCameraDisabled;
    /**
     * Kept in step with availableDiskSpace by checkAvailableDiskSpace, using a threshold of 200 in
     * the same unit the toast calls MBs.
     */
    boolean isDiskSpaceLow = false;
    /**
     * Replaced by checkAvailableDiskSpace, which setUpNewMovieForRecording runs in onResume before
     * any recording can start.
     */
    float availableDiskSpace = Float.MIN_VALUE;

    /**
     * True if the current recording is to be discarded once it stops.
     */
    private boolean isVideoMarkedForDeletion;

    // The video encoder object.
    private TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();

    private Button mRecordButton, mCameraSwitchButton, mCameraSettingsButton;
    private ProgressBar mSaveProgressBar, mZoomProgressBar;
    private GLSurfaceView mGLView;
    private ImageView mFocusView;

    private CameraSurfaceRenderer mRenderer;

    private static Bitmap mThumbNailBitmapForDisplay;
    private ImageView mThumbnailStackView, mDeleteRecordingButton;
    private TextView mVideoBadgeCountView;
    private RecordingTimerView mRecordingTimerView;
    /**
     * Number of recordings stopped with the record button, shown as a badge while idle; it
     * survives recreation through the saved-state bundle, and a zero value also clears the shared
     * thumbnail.
     */
    private int mVideoBadgeCountCounter = 0;

    private int mCameraPreviewWidth, mCameraPreviewHeight;
    /**
     * Per-session counts by camera side, raised when the user stops a recording and reported then
     * reset in onStop.
     */
    private int mCurrentSessionBackRecordingCount = 0;
    private int mCurrentSessionFrontRecordingCount = 0;
    private Camera mCamera;
    private RecordingTimerUpdateTask recordingTimerUpdateTask = null;

    /**
     * Only clickToggleRecording, the discard dialog, onResume and recordingCompleted change this;
     * updateControls shows the views that match it.
     */
    private RecordingState mRecordingState = RecordingState.OFF;

    private GestureDetector mFocusDetector;
    private Handler mZoomHandler = new Handler();
    private ScaleGestureDetector mZoomDetector;

    private TextView mTagTechTextView, mTagAthleteTextView;
    private LinearLayout mTagLayout;
    private ContactImageView mTagAthleteImage;

    /**
     * Last zoom index sent to the camera, so changeCameraZoom can skip repeated requests for the
     * same level.
     */
    private int currentZoomLevel = 0;

    private boolean doesCameraHaveAutoFocus;

    private PowerManager.WakeLock mWakeLock;
    private Video mVideo;

    //Not necessary to save the tag, but to have some values since last used.
    private VideoTag taggedTechnique;

    //Need to save the tag since most likely used one.
    private Person taggedPerson;

    /**
     * Set true when the controls switch to ON and cleared once the video is persisted or a new one
     * is set up, so saveCurrentMovie stores each recording at most once.
     */
    private boolean mCurrentRecordingToBeSaved;

    public CameraCaptureFragment() {
        // A retained instance keeps its fields, such as the tags, counters and encoder, across
        // configuration changes, while its views are inflated again in onCreateView.
        setRetainInstance(true);
    }

    private void startTimer() {
        // A new task is created each time because an AsyncTask can run only once; the thread-pool
        // executor keeps it from waiting behind other tasks on the default serial executor.
        recordingTimerUpdateTask = new RecordingTimerUpdateTask();
        recordingTimerUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void killTimer() {
        // Cancelling with interruption wakes the task from its sleep, and its loop exits on the
        // next isCancelled check; the null check makes repeated calls harmless.
        if (recordingTimerUpdateTask != null) {
            recordingTimerUpdateTask.cancel(true);
            recordingTimerUpdateTask = null;
        }
    }

    /**
     * @param parms         camera parameters from which we select the preview size
     */
    private void choosePreviewSize(Camera.Parameters parms, int width, int height) {

        // Chooses the requested size only on an exact width and height match among the supported
        // sizes; otherwise it falls back to the camera's preferred video preview size, and if
        // there is none it leaves the current size untouched. For a 1280x720 request on a camera
        // that lacks it, the preferred size is used.
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        if (ppsfv != null) {
            Log.d(TAG, "Camera preferred preview size for video is " +
                    ppsfv.width + "x" + ppsfv.height);
        }

        for (Camera.Size size : parms.getSupportedPreviewSizes()) {
            if (size.width == width && size.height == height) {
                parms.setPreviewSize(width, height);
                return;
            }
        }

        Log.w(TAG, "Unable to set preview size to " + width + "x" + height);
        if (ppsfv != null) {
            parms.setPreviewSize(ppsfv.width, ppsfv.height);
        }
        // else use whatever the default size is
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only views inside this fragment's own layout are looked up here; controls that belong to
        // the activity's layout are found in onViewStateRestored.
        View view = inflater.inflate(R.layout.fragment_camera_capture, container, false);

        //
        // Set up the UI.
        //
        mZoomProgressBar = view.findViewById(R.id.zoomProgressBar);
        mZoomProgressBar.setVisibility(View.INVISIBLE);
        mZoomProgressBar.setProgress(0);

        mFocusView = view.findViewById(R.id.focusView);

        mSaveProgressBar = view.findViewById(R.id.savingVideoProgress);
        mSaveProgressBar.setVisibility(View.INVISIBLE);

        mTagAthleteTextView = view.findViewById(R.id.tag_athlete);
        mTagTechTextView = view.findViewById(R.id.tag_technique);
        mTagAthleteImage = view.findViewById(R.id.tag_athlete_image);
        mTagLayout = view.findViewById(R.id.tag_layout);

        isFrontCameraDisabled = BlackList.isDeviceInFrontCameraBlacklist();

        // The first entry of the list is taken as the technique to preselect; saveTags stamps a
        // tag's last-used time each time one is chosen.
        List<VideoTag> savedTags = VideoTagDAO.getAllVideoTagsByLastUsed(getActivity().getContentResolver());

        if (savedTags != null && savedTags.size() > 0 && savedTags.get(0) != null) {
            taggedTechnique = savedTags.get(0);
        }

        // With no saved tag, or a null first entry, the default tag is used, so taggedTechnique is
        // never null after this point.
        if (taggedTechnique == null) {
            taggedTechnique = VideoTag.getDefaultTag(getActivity());
        }

        mTagTechTextView.setText(taggedTechnique.getTag());

        SharedPreferences prefs = getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        // A missing preference reads as 0, which is then looked up like any other id; only a
        // negative value is replaced by the logged-in person's id.
        long lastTaggedAthleteId = prefs.getLong("last_tagged_athlete",0);

        //Fall back to the logged-in person for an invalid id
        if (lastTaggedAthleteId < 0) {
            lastTaggedAthleteId = LoginUtils.getLoggedInPersonDBId();
        }

        Person lastTaggedAthlete = PersonDAO.findPersonById(getActivity().getContentResolver(),
                lastTaggedAthleteId);

        // If no person has that id, the logged-in person is tagged instead; either way
        // reloadAthlete fills the athlete name and picture.
        if (lastTaggedAthlete != null) {
            taggedPerson = lastTaggedAthlete;
            reloadAthlete();
        } else {
            taggedPerson = LoginUtils.getLoggedInPerson();
            reloadAthlete();
        }

        mTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same tap toggles the tagging panel: a second tap pops it, and a first tap
                // adds it to the child back stack.
                if (isTaggingShowing()) {
                    dismissTagFragment();
                } else {
                    Analytics.logEvent("TaggingDuringRecording",null);
                    TaggingFragment taggingFragment = TaggingFragment.newInstance(taggedPerson,
                            taggedTechnique, true, new TechniqueChooserFragment.Callback() {
                                @Override
                                public void techniqueSelected(VideoTag tag) {
                                    taggedTechnique = tag;
                                    saveTags(taggedTechnique, taggedPerson);
                                    mTagTechTextView.setText(taggedTechnique.getTag());
                                    FilterAnalytics.logSetTagSelectedSource("RecordScreen");
                                }
                            }, new AthleteChooserFragment.Callback() {
                        @Override
                        public void athleteSelected(Person person) {
                            taggedPerson = person;
                            saveTags(taggedTechnique, taggedPerson);
                            // Stored so the next onCreateView restores this athlete; after
                            // saveTags, which gives a new athlete its id.
                            getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE)
                                    .edit()
                                    .putLong("last_tagged_athlete", person.getDatabaseId())
                                    .apply();
                            String personGuId = person.getGuId();
                            // Analytics records "Me" when the chosen athlete is the logged-in
                            // user, and otherwise the athlete's GuId.
                            String athleteType = (personGuId != null && personGuId.equalsIgnoreCase(LoginUtils.getLoggedInPerson().getGuId())) ? "Me" : personGuId;
                            FilterAnalytics.logSetAthleteSelectedSource("RecordScreen",athleteType);
                        }
                    });
                    // Adding to the back stack lets the Back key close the panel; the back-stack
                    // listener below then clears the showing flag.
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_bottom,0,0,R.anim.slide_out_bottom)
                            .add(R.id.container, taggingFragment)
                            .addToBackStack(null)
                            .commit();
                    // Orientation is locked while the panel is open and unlocked again through
                    // setTagFragmentShowing(false).
                    setTagFragmentShowing(true);
                }
            }
        });

        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Covers closing by Back or popBackStack: once the child back stack is empty, the
                // panel counts as hidden and orientation is unlocked.
                if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                    setTagFragmentShowing(false);
                }
            }
        });

        PackageManager manager = getActivity().getPackageManager();

        // Read once; tap-to-focus in FocusTapDetectorListener works only when the device reports
        // autofocus.
        doesCameraHaveAutoFocus = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        // The handler keeps only a weak reference to this fragment, so messages that arrive after
        // the fragment is gone are dropped.
        CameraHandler cameraHandler = new CameraHandler(this);
        mGLView = view.findViewById(R.id.cameraPreviewSurfaceF);
        mGLView.setEGLContextClientVersion(2);     // select GLES 2.0

        mRenderer = new CameraSurfaceRenderer(cameraHandler, sVideoEncoder, null, this);
        mGLView.setRenderer(mRenderer);
        // In this mode the GL thread draws only when requestRender is called, which
        // onFrameAvailable does for each camera frame.
        mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Log.d(TAG, "onCreate complete: " + this);

        // The saved count is restored only when a bundle exists; a retained instance otherwise
        // keeps its field value.
        if (savedInstanceState != null) {
            mVideoBadgeCountCounter = savedInstanceState.getInt("BUNDLE_RECORDING_COUNT");
        }

        if (mVideoBadgeCountCounter == 0) {
            // The thumbnail bitmap is static and so outlives instances; with no recordings in this
            // session it is cleared so an older video's image is not shown.
            mThumbNailBitmapForDisplay = null;
        }

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored");

        // Tapping the thumbnail stack closes the activity, which returns the user to whatever
        // screen opened the camera.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        };

        // These controls are looked up on the activity, not on this fragment's view, so they must
        // exist in the activity's layout before this callback runs.
        mThumbnailStackView = getActivity().findViewById(R.id.thumbNailAfterRecording);
        mThumbnailStackView.setOnClickListener(onClickListener);

        mVideoBadgeCountView = getActivity().findViewById(R.id.recordingBadgeView);

        mDeleteRecordingButton = getActivity().findViewById(R.id.trashWhileRecordingButton);
        mDeleteRecordingButton.setOnClickListener(getVideoDeletionListener());

        mRecordButton = (Button) getActivity().findViewById(R.id.toggleRecording_buttonF);
        mCameraSwitchButton = (Button) getActivity().findViewById(R.id.toggleCameraButton);
        // With the front camera blacklisted the switch button is hidden and gets no listener.
        if (isFrontCameraDisabled) {
            mCameraSwitchButton.setVisibility(View.GONE);
        } else {
            mCameraSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCamera();
                }
            });
        }
        mCameraSettingsButton = (Button) getActivity().findViewById(R.id.cameraSettingsButton);

        mRecordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickToggleRecording();
            }
        });

        //Need to set the recording button appropriately
        FrameLayout fl = (FrameLayout) getActivity().findViewById(R.id.moveRecordingButtonLayout);
        // Places the record button: in landscape at the left or right edge, chosen by the
        // left-hand preference, with a 15 dp margin; in portrait at the bottom centre, 15 dp above
        // the edge.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isCurrentViewOrientationLandscape()) {
            boolean useLeftHand = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getBoolean("pref_left_hand_usage", false);

            if (useLeftHand) {
                flp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                flp.leftMargin = (int) Drawing.getDeviceIndependentPixelUnit(15);
            } else {
                flp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                flp.rightMargin = (int) Drawing.getDeviceIndependentPixelUnit(15);
            }
            flp.bottomMargin = 0;
            flp.topMargin = 0;

            fl.setLayoutParams(flp);
        } else {
            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            flp.bottomMargin = (int) Drawing.getDeviceIndependentPixelUnit(15);

            fl.setLayoutParams(flp);
        }

        mRecordingTimerView = (RecordingTimerView) getActivity().findViewById(R.id.recordingTimerTextView);

        // Both detectors are built on the GL view's context and receive its touches below.
        mZoomDetector = new ScaleGestureDetector(mGLView.getContext(), new ZoomListener());


        mFocusDetector = new GestureDetector(mGLView.getContext(), new FocusTapDetectorListener());

        mGLView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event goes to both detectors so a pinch can zoom and a single tap can
                // focus; returning true keeps the rest of the gesture coming to this listener.
                mZoomDetector.onTouchEvent(event);
                mFocusDetector.onTouchEvent(event);

                return true;
            }
        });
    }

    /**
     * Stores the chosen tag and athlete: the tag is inserted, or its last-used time refreshed, so
     * it sorts first next time; an athlete not yet stored by GuId is persisted, and anyone other
     * than the logged-in user is added as an athlete and, when online, sent to the sync manager as
     * a teammate.
     */
    private void saveTags(VideoTag tag, Person person) {

        VideoTag tagSelected = new VideoTag();
        tagSelected.setTag(tag.getTag());
        tagSelected.setSubTag(tag.getSubTag());
        tagSelected.setLastUsed(System.currentTimeMillis());

        VideoTag tagExists = VideoTagDAO.findVideoTag(getActivity().getContentResolver(),
                tagSelected.getTag(), tagSelected.getSubTag());
        if (tagExists == null) {
            tagSelected.persistToDatabase(getActivity().getContentResolver());
        } else {
            tagExists.setLastUsed(System.currentTimeMillis());
            tagExists.updateInDatabase(getActivity().getContentResolver());
        }

        Person athlete = PersonDAO.findPersonByGuId(getActivity().getContentResolver(),
                person.getGuId());

        if (athlete == null) {
            athlete = person;
            athlete.persistToDatabase(getActivity().getContentResolver());
        }

        if (athlete.getGuId() != null && LoginUtils.getLoggedInPerson() != null &&
                !athlete.getGuId().equalsIgnoreCase(
                        LoginUtils.getLoggedInPerson().getGuId())) {
            PersonDAO.addPersonAsAthlete(getActivity().getContentResolver(), athlete);
            if(NetworkUtils.isOnline()) AthleteSyncManager.getSharedInstance().addTeammate(athlete,null);
        }

        reloadAthlete();
    }

    private boolean isTaggingShowing;

    public boolean isTaggingShowing() {
        return isTaggingShowing;
    }

    private void reloadAthlete() {
        // A non-empty picture URL is loaded with Picasso into the contact image; otherwise the
        // first name is shown as an initial.
        if (taggedPerson.getProfilePicUrl() != null && !taggedPerson.getProfilePicUrl().isEmpty()) {
            mTagAthleteImage.setContactImageVisible();
            Picasso.with(getActivity()).load(taggedPerson.getProfilePicUrl())
                    .into(mTagAthleteImage.mContactImage);
        } else {
            mTagAthleteImage.setContactInitial(taggedPerson.getFirstName());
        }
        mTagAthleteTextView.setText(taggedPerson.getName());
    }

    public void setTagFragmentShowing(boolean showing) {
        isTaggingShowing = showing;
        // Orientation stays locked while the tagging panel is open and is unlocked to full sensor
        // rotation when it closes.
        if (isTaggingShowing) {
            UIUtils.lockOrientation(getActivity());
        } else {
            UIUtils.unlockFullSensorOrientation(getActivity());
        }
    }

    public void dismissTagFragment() {
        // The flag is cleared before popping, since the back-stack listener clears it only once
        // the stack is empty.
        setTagFragmentShowing(false);
        getChildFragmentManager().popBackStack();
    }

    private View.OnClickListener getVideoDeletionListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                showDiscardCurrentRecordingAlert();
            }
        };
    }

    private void showDiscardCurrentRecordingAlert() {

        DialogHelper.showDialog(getActivity(), null, "Delete the current video recording?", "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The flag makes recordingCompleted delete the video's directory instead
                        // of saving it; the state is set straight to TURNING_OFF rather than
                        // through clickToggleRecording, so a discarded recording does not raise
                        // the badge or session counts.
                        isVideoMarkedForDeletion = true;
                        mRecordingState = RecordingState.TURNING_OFF;
                        // Recording state is changed on the GL thread through queueEvent, as every
                        // state change sent to the renderer in this class is.
                        mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mRenderer.changeRecordingState(false);
                            }
                        });
                        updateControls();
                    }
                }, "No", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BUNDLE_RECORDING_COUNT", mVideoBadgeCountCounter);
    }

    private void setUpNewMovieForRecording() {
        // Each recording gets a fresh Video handed to the renderer; clearing the save flag stops
        // saveCurrentMovie from storing this new, empty video.
        mVideo = Video.createVideoForRecording();
        mRenderer.setVideo(mVideo);
        mCurrentRecordingToBeSaved = false;

        // Disk space is measured again before each recording, so isDiskSpaceLow can block the next
        // start in clickToggleRecording.
        checkAvailableDiskSpace();
        if (isDiskSpaceLow) {
            showLowDiskSpaceToast();
        }

        Log.d(TAG, "setUpNewMovieForRecording complete: " + this);
    }

    private void saveCurrentMovie() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("CameraType", isFrontInUse ? "Front" : "Back");
        // The analytics event is logged on every call, even when nothing is saved.
        Analytics.logEvent("RecordingOK", properties);

        // The video is stored only when recording actually started for it, with the current tag
        // and athlete attached, and its thumbnail is then made in the background.
        if (mVideo != null && mCurrentRecordingToBeSaved) {
            mVideo.setVideoTag(taggedTechnique);
            mVideo.setTaggedPerson(taggedPerson);

            VideoDAO.persistToDatabase(getActivity().getContentResolver(), mVideo);

            //May be completed Post recording
            ThumbnailCreationTask thumbnailCreationTask = new ThumbnailCreationTask(mVideo);
            thumbnailCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mCurrentRecordingToBeSaved = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        UIUtils.unlockFullSensorOrientation(getActivity());

        Log.d(TAG, "onResume -- acquiring wake-lock and camera");
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the screen on while the camera is shown and is released in onPause.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "camera_capture_tag");
        mWakeLock.acquire();

        Log.d(TAG, "onResume setUpNewMovieForRecording()");
        setUpNewMovieForRecording();

        // Ideally, the frames from the camera are at the same resolution as the input to the
        // video encoder so we don't have to scale.

        mRecordingState = RecordingState.OFF;
        // Controls are reset to OFF before the camera opens, since a recording never continues
        // across a pause.
        updateControls();
        try {
            // openCamera throws when the camera cannot be opened; the activity is then closed
            // rather than showing an empty preview.
            openCamera(1280, 720);
        } catch (RuntimeException e) {
            getActivity().finish();
        }
        mGLView.onResume();
        // The preview size found by openCamera is handed to the renderer on the GL thread, after
        // the GL view has resumed.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
            }
        });

        Log.d(TAG, "onResume complete: " + this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();

        // The camera is released on every pause so other apps can use it; openCamera requires
        // mCamera to be null before opening again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "releaseCamera -- done");
        }

        // The renderer is told on the GL thread that it is pausing; the event is queued before the
        // GL view itself is paused.
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.notifyPausing();
            }
        });

        mGLView.onPause();
        killTimer();

        //Stop and save a recording still in progress.
        if (sVideoEncoder.isRecording()) {
            Log.d(TAG, "onPause saveCurrentMovie()");
            sVideoEncoder.stopRecording();
            saveCurrentMovie();
        }

        mWakeLock.release();
        Log.d(TAG, "onPause complete");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Counts only recordings stopped with the record button; for example two back and one
        // front give 3 videos with FrontRecordings 1.
        int totalRecordingCount = mCurrentSessionBackRecordingCount + mCurrentSessionFrontRecordingCount;
        if (totalRecordingCount > 0) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("Number of Videos", String.valueOf(totalRecordingCount));
            properties.put("FrontRecordings", String.valueOf(mCurrentSessionFrontRecordingCount));
            properties.put("Age", Utils.appAgeForTenure(QuatazaApplication.daysSinceInstall()));

            Analytics.logEvent("VideoRecord", properties);

            SessionHandler sessionHandler = SessionHandler.getSharedInstance(getContext());
            sessionHandler.videosImportedOrRecorded(totalRecordingCount);
            // Reported once: the next stop counts only the recordings made after this one.
            mCurrentSessionBackRecordingCount = 0;
            mCurrentSessionFrontRecordingCount = 0;
        }
    }

    private int getFrontFacingCameraId() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private int getBackCameraId() {
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Returns the id of the first camera facing the given way, or -1 if none does.
     */
    private int getCameraId(int cameraType) {
        // Camera ids are indices from 0 to getNumberOfCameras minus one, checked in order.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int i;
        for (i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                return i;
            }
        }
        return -1;
    }

    public void setCameraDisplayOrientation(int cameraId, Camera camera) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Turns the camera sensor's mounting angle and the display rotation into a preview
        // rotation. For a front camera the sum is mirrored: sensor 270 with display 90 gives (270
        // + 90) % 360 = 0, then (360 - 0) % 360 = 0. For a back camera the rotation is subtracted:
        // sensor 90 with display 90 gives (90 - 90 + 360) % 360 = 0.
        int degrees = currentViewOrientationAngle();

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    private int currentViewOrientationAngle() {

        WindowManager wm = getActivity().getWindowManager();
        Display disp = wm.getDefaultDisplay();
        int rotation = disp.getRotation();

        int degrees = 0;
        // Maps the display rotation constant to degrees; ROTATION_0 and any other value stay at 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    private boolean isCurrentViewOrientationLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int getSelectedCameraId() {
        return isFrontInUse ? getFrontFacingCameraId() : getBackCameraId();
    }

    /**
     * Opens the selected camera and sets it up for recording: preview size, the fastest frame-rate
     * range, a recording hint, the layout's aspect ratio and the zoom limit. Calling it while a
     * camera is open throws, so callers release mCamera first; on an open failure it shows a toast
     * and throws, and callers finish the activity.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {

        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        try {
            mCamera = Camera.open(getSelectedCameraId());
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Camera can't be Initialized. Rebooting the device might fix this issue",
                    Toast.LENGTH_LONG).show();
            throw new RuntimeException("camera can't be initialized");
        }

        // The display orientation is set right after opening, before the parameters are read and
        // changed.
        setCameraDisplayOrientation(getSelectedCameraId(), mCamera);

        if (mCamera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");

            mCamera = Camera.open();    // opens first back-facing camera
        }
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parms = mCamera.getParameters();

        choosePreviewSize(parms, desiredWidth, desiredHeight);

        // Picks the range with the highest upper value; ranges use the platform's fps × 1000
        // scale. From {15000, 30000} and {30000, 30000}, the first with 30000 is kept, because
        // later ranges must be strictly higher.
        List<int[]> supportedFPS = parms.getSupportedPreviewFpsRange();
        int maxFPS = 0;
        int[] maxRange = new int[2];

        for (int[] fps : supportedFPS) {

            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < fps.length; k++) {
                if (k > 0) {
                    sb.append(",");
                }
                sb.append(fps[k]);
            }
            Log.i(TAG, "Supported FPS range : {" + sb.toString() + "}");

            int maximumFPS = Math.max(fps[0], fps[1]);

            if (maximumFPS > maxFPS) {
                maxFPS = maximumFPS;
                maxRange = fps;
                Log.i(TAG, "New FPS range : {" + fps[0] + ", " + fps[1] + "}");
                Log.d(TAG, "Updating max FPS to " + maximumFPS);
            }
        }

        // If every range has a maximum of 0, the last listed range is used instead.
        if (maxFPS == 0) {
            maxRange = supportedFPS.get(supportedFPS.size() - 1);
            maxFPS = Math.max(maxRange[0], maxRange[1]);
            Log.i(TAG, "New FPS range : {" + maxRange[0] + ", " + maxRange[1] + "}");
        }

        parms.setPreviewFpsRange(maxRange[0], maxRange[1]);
        parms.setRecordingHint(true);
        // The renderer gets the chosen maximum rate, in the same scaled units, as the incoming
        // frame rate.
        mRenderer.mIncomingFrameRate = maxFPS;

        // The size is read back from the parameters, since choosePreviewSize may have fallen back
        // to another size.
        Camera.Size cameraPreviewSize = parms.getPreviewSize();
        mCameraPreviewWidth = cameraPreviewSize.width;
        mCameraPreviewHeight = cameraPreviewSize.height;

        int range[] = new int[2];

        parms.getPreviewFpsRange(range);
        Log.i(TAG, "Newly set FPS range : {" + range[0] + ", " + range[1] + "}");

        mCamera.setParameters(parms);

        // Set the preview aspect ratio.
        AspectFrameLayout layout = (AspectFrameLayout) getActivity().findViewById(R.id.continuousCapture_afl);

        layout.setAspectFill(true);

        // The camera size is landscape, so a portrait screen uses the inverted ratio: 1280x720
        // gives 1.78 in landscape and 0.5625 in portrait.
        if (isCurrentViewOrientationLandscape()) {
            layout.setAspectRatio((double) mCameraPreviewWidth / mCameraPreviewHeight);
        } else {
            layout.setAspectRatio((double) mCameraPreviewHeight / mCameraPreviewWidth);
        }

        if (parms.isZoomSupported()) {
            MAX_ZOOM = parms.getMaxZoom();
        } else {
            MAX_ZOOM = 0;
        }
    }

    private void changeCameraZoom(int zoomLevel) {
        // Does nothing without an open camera or when the level is unchanged; smooth zoom is used
        // where the camera supports it, otherwise the zoom parameter is set directly.
        if (null != mCamera && zoomLevel != currentZoomLevel) {
            Camera.Parameters params = mCamera.getParameters();
            currentZoomLevel = zoomLevel;

            if (params.isSmoothZoomSupported()) {
                mCamera.startSmoothZoom(currentZoomLevel);
            } else {
                params.setZoom(currentZoomLevel);
                mCamera.setParameters(params);
            }
        }
    }

    /**
     * Turns pinch gestures into camera zoom: the accumulated scale is clamped to the range 1.0 to
     * 2.5 and mapped linearly onto 0 to MAX_ZOOM, while the zoom bar shows the same position as a
     * percentage.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private double mScaleFactor;
        private float MIN_SCALE;
        private float MAX_SCALE;

        public ZoomListener() {
            super();
            MIN_SCALE = 1.0f;
            MAX_SCALE = 2.5f;
            mScaleFactor = MIN_SCALE;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (MAX_ZOOM == 0) {
                return false;
            }

            float receivedScaleFactor = detector.getScaleFactor();

            // Scale factors multiply across events, so the zoom follows the whole pinch rather
            // than its last step.
            mScaleFactor *= receivedScaleFactor;
            mScaleFactor = Math.min(mScaleFactor, MAX_SCALE);
            mScaleFactor = Math.max(MIN_SCALE, mScaleFactor);

            // For example with MAX_ZOOM 30 and a scale of 1.75: (0.75 × 30) / 1.5 = 15; a scale of
            // 1.0 always gives 0.
            final int newZoom = (mScaleFactor > MIN_SCALE) ? (int) (((mScaleFactor - MIN_SCALE) * MAX_ZOOM) / (MAX_SCALE - MIN_SCALE)) : 0;

            mZoomHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The same position as a percentage, 0.75 / 1.5 × 100 = 50 in the example
                    // above; the update is posted through a Handler on this thread.
                    int progress = (int) ((mScaleFactor - MIN_SCALE) / (MAX_SCALE - MIN_SCALE) * 100.0);
                    mZoomProgressBar.setProgress(progress);
                }
            });

            changeCameraZoom(newZoom);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The zoom bar is visible only while a pinch is in progress.
            mZoomProgressBar.setVisibility(View.VISIBLE);
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            super.onScaleEnd(detector);

            mZoomProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles tap-to-focus: shows a pulsing marker at the tap point and hides it when the camera's
     * autofocus callback returns.
     */
    private class FocusTapDetectorListener extends GestureDetector.SimpleOnGestureListener {

        AlphaAnimation glowOutAnimation;
        AlphaAnimation glowInAnimation;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Focus runs only with an open camera, a created GL surface and an autofocus-capable
            // device.
            if (mCamera != null && mRenderer != null && mRenderer.isSurfaceCreated() && doesCameraHaveAutoFocus) {

                try {
                    animateFocusView(e);
                } catch (RuntimeException rt) {
                    // If placing or animating the marker fails, it is hidden and focusing still
                    // goes ahead.
                    hideFocusView();
                    rt.printStackTrace();
                }

                // Any focus run still in progress is cancelled first so that each tap starts a new
                // one.
                mCamera.cancelAutoFocus();
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.d(TAG, "onAutoFocus");
                        hideFocusView();
                    }
                });
            }
            return super.onSingleTapUp(e);
        }

        private void hideFocusView() {
            mFocusView.setAlpha(1.0f);
            // Removing both listeners stops the two animations from restarting each other, which
            // ends the pulse.
            glowInAnimation.setAnimationListener(null);
            glowOutAnimation.setAnimationListener(null);
            mFocusView.setVisibility(View.INVISIBLE);
        }

        private void animateFocusView(MotionEvent e) {

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mFocusView.getLayoutParams();

            // Centres the marker on the tap by offsetting its left and top margins by half its
            // width and height.
            flp.setMargins((int) e.getX() - mFocusView.getWidth() / 2, (int) e.getY() - mFocusView.getHeight() / 2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mFocusView.setLayoutParams(flp);
            mFocusView.setVisibility(View.VISIBLE);
            glowOutAnimation = new AlphaAnimation(0.6F, 1.0F);
            glowOutAnimation.setDuration(100);
            glowInAnimation = new AlphaAnimation(1.0F, 0.6F);
            glowInAnimation.setDuration(100);
            // The two 100 ms animations start each other when they end, so the marker pulses
            // between alpha 0.6 and 1.0 until hideFocusView removes the listeners.
            glowOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFocusView.startAnimation(glowInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            glowInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFocusView.startAnimation(glowOutAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFocusView.startAnimation(glowOutAnimation);
        }
    }

    public void clickToggleRecording() {
        // ON moves to TURNING_OFF; OFF moves to ON unless disk space is low; a press during
        // TURNING_OFF is ignored until recordingCompleted sets OFF.
        if (mRecordingState == RecordingState.ON) {
            mRecordingState = RecordingState.TURNING_OFF;
        } else if (mRecordingState == RecordingState.OFF) {
            if (isDiskSpaceLow) {
                showLowDiskSpaceToast();
                return;
            }
            mRecordingState = RecordingState.ON;
        } else {
            return;
        }

        if (mRecordingState == RecordingState.ON) {
            // The renderer is told the orientation before recording starts, and the screen is
            // locked to it for the whole recording.
            mRenderer.mLandscapeRec = isCurrentViewOrientationLandscape();

            UIUtils.lockOrientation(getActivity());

        } else {
            // A stop raises the counts for the side in use and the badge number.
            if (isFrontInUse) {
                mCurrentSessionFrontRecordingCount++;
            } else {
                mCurrentSessionBackRecordingCount++;
            }
            mVideoBadgeCountCounter++;
        }
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.changeRecordingState(mRecordingState == RecordingState.ON);
            }
        });

        updateControls();
    }

    public void switchCamera() {

        // While a preview is being set up, further switch requests are dropped;
        // handleSetSurfaceTexture clears the flag once the preview has started.
        if (isPreviewProcessing) {
            //The camera preview is in process of set-up. Wait for completion.
            return;
        }

        // Switching happens only if a camera exists on the other side; otherwise the press does
        // nothing.
        boolean isSwitchCameraPossible = isFrontInUse ? (getBackCameraId() > -1) : (getFrontFacingCameraId() > -1);

        if (isSwitchCameraPossible) {
            isPreviewProcessing = true;
            isFrontInUse = !isFrontInUse;

            // The old camera must be released and nulled, because openCamera refuses to run while
            // mCamera is set.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.cancelAutoFocus();
                mCamera.release();
                mCamera = null;
                Log.d(TAG, "releaseCamera -- done");
            }

            try {
                openCamera(1280, 720);
            } catch (RuntimeException e) {
                getActivity().finish();
            }

            // The new camera is attached to the renderer's existing SurfaceTexture directly,
            // without waiting for a handler message.
            handleSetSurfaceTexture(mRenderer.getSurfaceTexture());
        }
    }

    private void updateControls() {

        // The save progress bar is hidden first and shown again only for TURNING_OFF.
        mSaveProgressBar.setVisibility(View.INVISIBLE);

        switch (mRecordingState) {
            case ON:
                // Entering ON marks the new recording for saving, hides the idle controls and
                // starts the blinking timer.
                mCurrentRecordingToBeSaved = true;
                mRecordButton.setSelected(true);
                mVideoBadgeCountView.setVisibility(View.INVISIBLE);
                mThumbnailStackView.setVisibility(View.INVISIBLE);
                if (!isFrontCameraDisabled) {
                    mCameraSwitchButton.setEnabled(false);
                    mCameraSwitchButton.setVisibility(View.INVISIBLE);
                }
                mCameraSettingsButton.setVisibility(View.INVISIBLE);
                mRecordingTimerView.setVisibility(View.VISIBLE);
                mDeleteRecordingButton.setVisibility(View.VISIBLE);
                mTagLayout.setVisibility(View.GONE);
                mTagAthleteImage.setVisibility(View.GONE);
                startTimer();
                break;
            case TURNING_OFF:
                // While the encoder finishes, the record and delete buttons stay disabled so
                // neither can be pressed twice.
                mSaveProgressBar.setVisibility(View.VISIBLE);
                mDeleteRecordingButton.setEnabled(false);
                mRecordButton.setEnabled(false);
                break;
            case OFF:
                // The badge appears only once at least one recording was stopped with the record
                // button in this session.
                if (mVideoBadgeCountCounter > 0) {
                    mVideoBadgeCountView.setVisibility(View.VISIBLE);
                    mVideoBadgeCountView.setText(String.valueOf(mVideoBadgeCountCounter));
                }
                mThumbnailStackView.setVisibility(View.VISIBLE);
                // The last thumbnail is shown when one exists, otherwise a default image.
                if (mThumbNailBitmapForDisplay != null) {
                    mThumbnailStackView.setImageBitmap(mThumbNailBitmapForDisplay);
                } else {
                    mThumbnailStackView.setImageResource(R.drawable.ic_video_recorder_back);
                }

                mTagLayout.setVisibility(View.VISIBLE);
                mTagAthleteImage.setVisibility(View.VISIBLE);
                mDeleteRecordingButton.setEnabled(true);
                mRecordButton.setEnabled(true);

                mRecordButton.clearAnimation();
                mRecordButton.setHovered(false);
                mRecordButton.setSelected(false);
                mRecordingTimerView.setVisibility(View.INVISIBLE);
                mDeleteRecordingButton.setVisibility(View.INVISIBLE);

                if (!isFrontCameraDisabled) {
                    mCameraSwitchButton.setEnabled(true);
                    mCameraSwitchButton.setVisibility(View.VISIBLE);
                }
                mCameraSettingsButton.setVisibility(View.INVISIBLE);
                // The timer stops in OFF; in ON it was started, so every recording's timer is
                // stopped here.
                killTimer();
                break;
        }
    }

    /**
     * Connects the SurfaceTexture to the Camera preview output, and starts the preview.
     * Method executes on UI Thread
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        if (mCamera == null || st == null) return;

        try {
            // The preview is stopped before the texture is replaced; a failure here is ignored.
            mCamera.stopPreview();
        } catch (Exception e) {
            //do nothing - this will happen if the preview was never sucessfully started. But we still need to stop it
            //to make sure the next start works.
        }

        // This fragment becomes the frame listener so each new camera frame triggers a GL render.
        st.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(st);
        } catch (IOException ioe) {
            Toast.makeText(getActivity(), "Error Opening Camera, try again.", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        // The preview starts after the texture is set, and only then are camera switches allowed
        // again.
        mCamera.startPreview();
        isPreviewProcessing = false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Each frame only requests a render; drawing happens on the GL thread in the renderer.
        mGLView.requestRender();
    }


    @Override
    public void recordingCompleted() {

        // The state returns to OFF before saving, so the thumbnail task sees OFF unless a new
        // recording has started.
        mRecordingState = RecordingState.OFF;

        // A discarded recording has its whole video directory deleted; otherwise the video is
        // stored with its tags.
        if (isVideoMarkedForDeletion) {
            File f = new File(mVideo.getDirectory());
            if (f.exists()) {
                FileUtils.deleteRecursive(f);
            }
            isVideoMarkedForDeletion = false;
        } else {
            saveCurrentMovie();
        }

        // A new Video is prepared at once, so the next press of the record button has one ready.
        setUpNewMovieForRecording();
        UIUtils.unlockFullSensorOrientation(getActivity());

        final Activity a = getActivity();

        if (a != null) {
            // Controls are updated on the UI thread because they touch views; without an activity
            // the update is skipped.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateControls();
                }
            });
        }
    }

    @Override
    public void recordingProgress(float recordedSize) {

        // Stops recording once fewer than 200 units of space would remain: with 1000 available and
        // 850 recorded, 150 is left, so the stop is posted to the UI thread; later reports find
        // the state TURNING_OFF and the toggle returns early.
        float remaining = availableDiskSpace - recordedSize;

        if (remaining > 200) {
            //Disc Space is still ok.
            return;
        }

        Log.d(TAG, ((int) recordedSize) + " Size of recording");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clickToggleRecording();
            }
        });

        showRecordingEndForLowDiskSpaceToast();
    }

    private void checkAvailableDiskSpace() {
        availableDiskSpace = FileUtils.storageAvailable(getActivity());
        // Below 200 the space counts as low, which blocks a new recording in clickToggleRecording.
        isDiskSpaceLow = availableDiskSpace < 200;
    }

    private void showLowDiskSpaceToast() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Only " + ((int) availableDiskSpace) +
                        " MBs left in current storage." + "\n" + "Cleanup space for a new recording", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showRecordingEndForLowDiskSpaceToast() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Recording ended as local storage is almost full", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Handles camera operation requests from other threads (preview start).  Necessary
     * because we can only touch the Camera from the main thread.
     */
    static class CameraHandler extends Handler {
        private WeakReference<CameraCaptureFragment> mWeakFragment;

        public CameraHandler(CameraCaptureFragment fragment) {
            mWeakFragment = new WeakReference<CameraCaptureFragment>(fragment);
        }

        @Override  // runs on UI thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);

            CameraCaptureFragment fragment = mWeakFragment.get();
            if (fragment == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case 0: // start the preview for the given surface
                    // Setting the flag first blocks camera switches until handleSetSurfaceTexture
                    // has started the preview.
                    fragment.isPreviewProcessing = true;
                    fragment.handleSetSurfaceTexture((SurfaceTexture) msg.obj);
                    break;
                default:
                    // Any message code other than 0 throws.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Updates the timer every 500 ms and alternates the record button between selected and hovered
     * so it blinks while recording.
     */
    class RecordingTimerUpdateTask extends AsyncTask<Void, Integer, Boolean> {
        private boolean mHover = true;
        private long mRecordingElapsedStartTime = 0l;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Minutes and seconds come as two values; 125 elapsed seconds show as 02:05.
            mRecordingTimerView.setText(String.format("%02d:%02d", values[0], values[1]));

            if (mHover) {
                mRecordButton.setSelected(false);
                mRecordButton.setHovered(true);
            } else {
                mRecordButton.setSelected(true);
                mRecordButton.setHovered(false);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mRecordingElapsedStartTime = System.currentTimeMillis();

            while (!isCancelled()) {

                int timeInSeconds = (int) ((System.currentTimeMillis() - mRecordingElapsedStartTime) / 1000l);
                int minutesElapsed = timeInSeconds / 60;
                int seconds = timeInSeconds % 60;

                // The flag flips on each half-second tick, so each visual state lasts about 500
                // ms.
                mHover = !mHover;
                publishProgress(minutesElapsed, seconds);

                // Cancelling with interruption ends the sleep early; the loop then exits on its
                // isCancelled check.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    //Will come here on cancellation of the Task.
                }
            }

            return true;
        }
    }

    /**
     * Creates the thumbnail of a recorded video in the background
     * and updates the controls on the UI thread.
     */
    class ThumbnailCreationTask extends AsyncTask<Void, Integer, Boolean> {
        private Video videoToProcess;

        ThumbnailCreationTask(Video v) {
            videoToProcess = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is ignored; the task's effect is the shared thumbnail bitmap and the
            // refreshed controls.
            extractAndUpdateThumbnail();

            return true;
        }

        private boolean extractAndUpdateThumbnail() {
            String thumbnailPath = videoToProcess.getThumbnailPath();
            Log.d(TAG, " > > >  vid thumbnail path =  " + thumbnailPath);
            // An existing thumbnail path, or one that createThumbnail returns, is used at once.
            // Otherwise the controls are refreshed once, then up to 10 further attempts run 100 ms
            // apart, about one second in all, and they stop early if a new recording has begun.
            if (!isExtractionCompleted(thumbnailPath == null ? videoToProcess.createThumbnail() : thumbnailPath)) {
                for (int attempt = 0; attempt < 10; attempt++) {
                    if (attempt == 0) {
                        updatePostRecordingStackControl();
                    }

                    //May not be completed immediately - some delay is needed.
                    try {
                        Thread.sleep(100);
                        if (mRecordingState == RecordingState.ON) {
                            return false;
                        }
                        if (isExtractionCompleted(videoToProcess.createThumbnail())) {
                            return true;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        private boolean isExtractionCompleted(String thumbnail) {
            if (thumbnail != null) {
                // The decoded bitmap is stored in the static field that updateControls shows while
                // the state is OFF.
                mThumbNailBitmapForDisplay = BitmapFactory.decodeFile(new
                        File(thumbnail).getAbsolutePath());
                updatePostRecordingStackControl();
                // Once the thumbnail is done the video reference is dropped, since the task needs
                // it no longer.
                videoToProcess = null;
                return true;
            } else {
                return false;
            }
        }

        private void updatePostRecordingStackControl() {
            // getActivity may return null once the fragment is detached, and then no update is
            // posted.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateControls();
                    }
                });
            }
        }

    }

    /**
     * ON while recording, TURNING_OFF from the stop request until recordingCompleted, then OFF.
     */
    enum RecordingState {
        ON,
        TURNING_OFF,
        OFF
    }

}
