/*
 * Plays one stored video, or two side by side in compare mode, on TextureView surfaces, with
 * drawing overlays, speed control, seeking, tagging and optional review recording. onCreate loads
 * the video and calls initialize, which inflates the layout, binds controls and reads video stats.
 * Each surface's availability is posted on an Otto bus, and handleTextureAvailability then builds
 * a PlayMovieTask per video through setupVideoPlayBack. The tasks call back through
 * PlayerTaskCallback to flip the play button and scrub controls. onPause pauses, onStop tears the
 * tasks down, and onResume rebuilds them from the seek index saved in onSaveInstanceState.
 */
package com.quataza.app.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.analytics.SessionHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.fragments.AthleteChooserFragment;
import com.quataza.app.fragments.TaggingFragment;
import com.quataza.app.fragments.TechniqueChooserFragment;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.network.ActivitySyncManager;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.FilterAnalytics;
import com.quataza.app.network.VideoAnalytics;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.player.DrawingWidgetEvent;
import com.quataza.app.player.PlayBackManager;
import com.quataza.app.player.PlayMovieTask;
import com.quataza.app.player.VideoStatRetriever;
import com.quataza.app.production.R;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.review.ReviewVideoData;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NetworkUtils;
import com.quataza.app.utils.Utils;
import com.quataza.app.view.ContactImageView;
import com.quataza.app.view.VideoDrawingView;
import com.quataza.app.view.VideoPlayerTextureView;
import com.quataza.app.view.VideoView;
import com.quataza.app.view.scrubber.ScrubberView;
import com.quataza.app.widgets.player.DrawingWidget;
import com.quataza.app.widgets.player.PlayerCompareBottomPanel;
import com.quataza.app.widgets.player.PlayerMainBottomPanel;
import com.quataza.app.widgets.player.PlayerPlaySpeedControlPanel;
import com.quataza.app.widgets.player.PlayerTimerSlider;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Implements PlayerTaskCallback so each PlayMovieTask can report when it starts and stops. Most
 * player state lives in paired fields, one for the main video and one for the compare video. The
 * compare fields stay null until compare mode is initialised.
 */
public class PlayMovieNativeActivity extends QuatazaActivity implements PlayMovieTask.PlayerTaskCallback {


    /**
     * Taken from the speed panel in initializePlayerControls; its selected state mirrors
     * isPlaying.
     */
    ImageButton playButton;


    @BindView(R.id.drawing_widget)
    DrawingWidget drawingWidget;



    /**
     * Looked up and shown only when the reviews preference is on, so it may be null.
     */
    Button reviewButton;

    /**
     * The main slider takes the video length and the rendered position in seconds from
     * MovieSeekBarChangeListener.
     */
    PlayerTimerSlider sliderMain;
    PlayerTimerSlider sliderCompare;

    @BindView(R.id.bottom_default_panel)
    PlayerMainBottomPanel bottomDefaultPanel;

    ScrubberView scrubberView;
    ScrubberView scrubberCompareView;

    /**
     * Its max is VideoStatRetriever.NUM_SEEK_STEPS, so progress is a step index, not a time.
     */
    private SeekBar mSeekBar;
    private SeekBar mSeekBarCompare;

    private Video mVideo;
    /**
     * Non-null only between startReview and stopReview or cancelReview; holds the recording that
     * collects the draw events.
     */
    private Video mReviewVideo;

    /**
     * Recreated on every initialize, so texture events reach only the current registration.
     */
    Bus textureAvailabilityBus;
    /**
     * Only the play button reflects this flag; each task keeps its own paused state, which
     * isEitherVideoPaused reads.
     */
    private boolean isPlaying;
    private PlayMovieTask mPlayTask;
    private PlayMovieTask mPlayTaskCompare;
    protected final static String TAG = PlayMovieNativeActivity.class.getSimpleName();

    private VideoDrawingView videoDrawingView;
    private VideoDrawingView videoDrawingViewCompare;

    private VideoStatRetriever videoStats;
    private VideoStatRetriever videoStatsCompare;

    private String mCompareFilePath;
    private boolean isTaggingShowing;
    private TextView taggedTechTextView;
    private TextView taggedPersonTextView;

    private ContactImageView taggedPersonImageView;
    private Person taggedPerson;
    private VideoTag taggedTechnique;

    /**
     * Request code for the compare selector, matched in onActivityResult.
     */
    private final int REQUEST_CODE_PICK_VIDEO = 1;

    /**
     * Integer slow-down factor: speed 0.5 gives 2 and speed 1.0 gives 1. It is persisted by
     * savePlayBackSpeed.
     */
    int currentPlayBackRate = 1;
    /**
     * Slot 0 is the main surface and slot 1 the compare surface, matching the ids given to
     * PlayerSurfaceTextureListener; 1 means the surface is available.
     */
    int[] availableTextures = {0,0};
    private boolean isCompareMode = false;

    private RelativeLayout taggedPersonLayout;

    /**
     * Null means start from the beginning. A saved position of 0 is also turned into null, so it
     * behaves the same.
     */
    private Long restoreSeekIndex;
    private Long restoreSeekIndexCompare;

    /**
     * Last positions read in onSaveInstanceState; onResume uses them when no restore index is
     * pending.
     */
    private long mIndexVideoMain = 0;
    private long mIndexVideoCompare = 0;

    private boolean isReviewOn = false;
    private String actionBarTitle;
    private boolean isPreviewMode = false;

    /**
     * Throws NullPointerException if called before onCreate has loaded mVideo.
     */
    public String getMainFilePath(){
        return this.mVideo.getVideoFilePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the video is loaded before any layout work, and a missing video closes
        // the activity before the action bar or the player is built.
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        // A missing extra yields Long.MIN_VALUE, which goes straight to the lookup; a null result
        // shows a toast and finishes.
        long videoId = startIntent.getLongExtra("com.quataza.extras.videoId", Long.MIN_VALUE);
        mVideo = VideoDAO.findMyVideoByDBId(getContentResolver(), videoId, LoginUtils.getLoggedInPersonDBId());
        if (mVideo == null) {
            Toast.makeText(this, "Video doesn't exist in the library", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The presence of a preview title alone switches on preview mode and its action bar
        // layout.
        actionBarTitle = startIntent.getStringExtra("com.quataza.extras.previewTitle");
        int actionBarResourceId = R.layout.player_action_bar;
        if(actionBarTitle != null) {
            actionBarResourceId = R.layout.player_action_bar_preview;
            isPreviewMode = true;
        }
        ColorDrawable actionBarColor = new ColorDrawable(getResources()
                .getColor(R.color.player_action_bar_color));

        setupTransparentOverlayActionBar(actionBarResourceId, actionBarColor);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Compare mode is restored only from the saved compare path. reInitializePlayer stops any
        // old tasks before building the layout again.
        if (savedInstanceState != null) {
            //recover from saved instance state
            mCompareFilePath = savedInstanceState.getString("compare_file");

            isCompareMode = mCompareFilePath != null;
            restoreSeekIndex = savedInstanceState.getLong("video1_seek", 0);
            // 0 is the getLong default, so a missing key and a saved position of 0 both mean no
            // restore.
            if (restoreSeekIndex == 0) restoreSeekIndex = null;
            restoreSeekIndexCompare = savedInstanceState.getLong("video2_seek", 0);
            if (restoreSeekIndexCompare == 0) restoreSeekIndexCompare = null;

            reInitializePlayer();
        } else {
            // The play activity and analytics are recorded only on a fresh start, not on
            // recreation after a rotation or process restore.
            ActivitySyncManager.postPlayActivityforVideo(mVideo);

            // Log event to analytics services
            SessionHandler.getSharedInstance(PlayMovieNativeActivity.this).videoPlayed();
            HashMap<String, String> params = new HashMap<>();
            params.put("Age", Utils.appAgeForTenure(QuatazaApplication.daysSinceInstall()));
            Analytics.logEvent("VideoPlay", params);

            initialize();
        }

        ActionBar actionBar = getActionBar();

        // Tag state is read after the layout is set up, because the action bar custom view
        // supplies the tag views.
        taggedPerson = mVideo.getTaggedPerson();

        // The technique falls back in steps: the single video tag, else an Untagged placeholder,
        // then the first entry of the tag list replaces either if it is present.
        if(mVideo.getVideoTag() != null) {
            taggedTechnique = mVideo.getVideoTag();
        } else {
            taggedTechnique = new VideoTag();
            taggedTechnique.setTag("Untagged");
        }

        taggedPersonImageView = (ContactImageView) actionBar.getCustomView().findViewById(R.id.tag_athlete_image);
        taggedPersonLayout = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.tag_layout);
        taggedPersonTextView = (TextView) actionBar.getCustomView().findViewById(R.id.tag_athlete);

        taggedTechTextView = (TextView) actionBar.getCustomView().findViewById(R.id.tag_technique);
        List<VideoTag> tagList = mVideo.getVideoTags();
        if (tagList != null && tagList.size() > 0 && tagList.get(0) != null) {
            taggedTechnique = tagList.get(0);
        }
        if(taggedTechnique == null) {
            taggedTechnique = VideoTag.getDefaultTag(this);
        }

        // Get aware of tagging windows activity
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // An empty back stack means the tagging fragment is gone, whether by back
                        // press or by a pop, so the action bar comes back.
                        if(getSupportFragmentManager().getBackStackEntryCount() == 0)
                            setTagFragmentShowing(false);
                    }
                });


        // Tags are shown and editable only for a normal single-video view; preview and compare
        // modes leave them alone.
        if(!isPreviewMode && !isCompareMode) {
            // Set tag values on UI
            taggedTechTextView.setText(taggedTechnique.getTag());
            setupAthleteTag(mVideo.getTaggedPerson());
            taggedPersonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTaggingShowing()) {
                        dismissTagFragment();
                    } else {
                        showTaggingFragment();
                    }
                }
            });
            setTagFragmentShowing(false);
        }

        // Initializer reviewButton
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reviews are off by default and need the preference to be switched on.
        if(preferences.getBoolean("pref_key_enable_reviews", false)) {
            reviewButton = (Button) findViewById(R.id.reviewButton);
            reviewButton.setEnabled(true);
            reviewButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the tagging fragment above the player. Each choice is saved at once through saveTags.
     * The fragment goes on the back stack so the back button and dismissTagFragment can pop it.
     */
    private void showTaggingFragment() {
        TaggingFragment taggingFragment = TaggingFragment.newInstance(
                taggedPerson,
                taggedTechnique,
                true,
                new TechniqueChooserFragment.Callback() {
                    @Override
                    public void techniqueSelected(final VideoTag tag) {
                        // The technique is updated in place and saved together with the current
                        // person, so the person tag is written again as well.
                        taggedTechnique = tag;
                        taggedTechTextView.setText(taggedTechnique.getTag());
                        saveTags(taggedTechnique, taggedPerson);
                        FilterAnalytics.logSetTagSelectedSource("PlaybackScreen");
                    }
                },
                new AthleteChooserFragment.Callback() {
                    @Override
                    public void athleteSelected(Person person) {
                        // setupAthleteTag ignores null, so a null choice keeps the previous
                        // taggedPerson, and that person is what gets saved.
                        setupAthleteTag(person);
                        saveTags(taggedTechnique, taggedPerson);

                        String analyticsPersonName = null;

                        // Analytics records "Me" for the logged-in user, the GuId for others, and
                        // null when there is no person or it has no GuId.
                        if(person != null && person.getGuId() != null && person.getGuId().equalsIgnoreCase(LoginUtils.getLoggedInPerson().getGuId())) {
                            analyticsPersonName = "Me";
                        } else if(person != null && person.getGuId() != null) {
                            analyticsPersonName = person.getGuId();
                        }

                        FilterAnalytics.logSetAthleteSelectedSource("PlaybackScreen", analyticsPersonName);
                    }
                });

        // Commit fragment transaction
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom)
                .add(R.id.container, taggingFragment, TaggingFragment.TAG)
                .addToBackStack(null).commit();
        // The action bar is hidden while the fragment covers the screen.
        setTagFragmentShowing(true);
    }

    public boolean isTaggingShowing() {
        return this.isTaggingShowing;
    }

    /**
     * Updates both the field and the action bar views. It shows the profile picture through
     * Picasso when a URL exists, otherwise the name's initial.
     */
    private void setupAthleteTag(Person person) {
        if(person == null) return;

        taggedPerson = person;

        if (taggedPerson.getProfilePicUrl() != null && !taggedPerson.getProfilePicUrl()
                .isEmpty()) {
            taggedPersonImageView.setContactImageVisible();
            Picasso.with(this)
                    .load(person.getProfilePicUrl())
                    .into(taggedPersonImageView.mContactImage);
        } else {
            taggedPersonImageView.setContactInitial(person.getName());
        }

        taggedPersonTextView.setText(taggedPerson.getName());
    }

    /**
     * Keeps the action bar visibility and the isTaggingShowing flag in step; the back stack
     * listener and the tag layout click both rely on it.
     */
    public void setTagFragmentShowing(boolean showing) {
        if (showing) {
            this.getActionBar().hide();
        } else {
            this.getActionBar().show();
        }
        this.isTaggingShowing = showing;
    }

    /**
     * The flag is cleared before the pop, so the back stack listener finds it already false.
     */
    public void dismissTagFragment() {
        setTagFragmentShowing(false);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video is read again on each resume so that comment counts and ownership changes made
        // in other activities show up.
        lowProfileNavBar();

        // After onSaveInstanceState has nulled the restore indices, the positions captured there
        // in mIndexVideoMain and mIndexVideoCompare are used; 0 again means no restore.
        if( restoreSeekIndex == null ) {
            restoreSeekIndex = mIndexVideoMain;
            if (restoreSeekIndex == 0) restoreSeekIndex = null;
            restoreSeekIndexCompare = mIndexVideoCompare;
            if (restoreSeekIndexCompare == 0) restoreSeekIndexCompare = null;
        }

        if(isPreviewMode || isCompareMode) {
            // Don't do anything
        } else {
            // A video deleted while this screen was in the background makes the lookup return
            // null, and the activity closes.
            mVideo = VideoDAO.findMyVideoByDBId(getContentResolver(), mVideo.getDatabaseId(), LoginUtils.getLoggedInPersonDBId());
            if (mVideo == null) {
                Toast.makeText(this, "Video doesn't exist in the library", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Show the comment count, or "+" when there are no comments yet
            if (mVideo.getComments() != null) {
                String formattedComments;
                // A list of 3 comments shows "3"; an empty list shows "+", while a null list hides
                // the button.
                if (mVideo.getComments().size() != 0) {
                    formattedComments = Integer
                            .toString(mVideo.getComments().size());
                } else {
                    formattedComments = "+";
                }
                findViewById(R.id.commentButton).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.commentCount)).setText(formattedComments);
            } else {
                findViewById(R.id.commentButton).setVisibility(View.GONE);
            }

            // The tag controls are hidden when the video has an owner account that differs from
            // the logged-in account.
            if (mVideo.getVideoOwner() != null && mVideo.getVideoOwner().getAccountId() != null && !mVideo.getVideoOwner().getAccountId()
                    .equals(LoginUtils.getLoggedInAccountId())) {
                taggedPersonLayout.setVisibility(View.GONE);
            }
        }
        // After a pause without a stop the paused task is still there and is kept.
        if (mPlayTask == null) {
            // This also runs on the first resume, before any surface may exist; in that case
            // setupVideoPlayBack gets a null texture and returns without starting a task, and the
            // texture event starts playback later.
            setupVideoPlayBack();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping also cancels any review in progress and nulls both tasks, so the next onResume
        // builds fresh ones.
        stopPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the tasks, so a resume without a stop continues from the same frame.
        forcePause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // nothing to save without an active player
        if( mPlayTask == null || mPlayTask.getMoviePlayer() == null) {
            return;
        }

        // Save index of video
        mIndexVideoMain = mPlayTask.getMoviePlayer().getCurrentPlayIndex();
        outState.putLong("video1_seek", mIndexVideoMain);


        if( mPlayTaskCompare != null && mPlayTaskCompare.getMoviePlayer() != null){
            mIndexVideoCompare = mPlayTaskCompare.getMoviePlayer().getCurrentPlayIndex();
            // The compare path is saved only when a compare task is running, so that onCreate can
            // tell compare mode from a single view.
            outState.putString("compare_file", mCompareFilePath);
            outState.putLong("video2_seek", mIndexVideoCompare);

        }
        // Playback is stopped right after saving, and the pending restore indices are cleared so
        // onResume falls back on the saved fields.
        stopPlayback();
        restoreSeekIndexCompare = null;
        restoreSeekIndex = null;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // With transform true, only the display size, halved per view in compare mode, reaches the
        // view; the width and height arguments go unused on this path.
        adjustAspectRatio((VideoView) findViewById(R.id.video_view), videoStats.getVideoWidth(), videoStats.getVideoHeight(), true);
        if(isCompareMode) {
            adjustAspectRatio((VideoView) findViewById(R.id.compare_video_view), videoStatsCompare.getVideoWidth(), videoStatsCompare.getVideoHeight(), true);
        }
    }

    @Subscribe
    public void handleTextureAvailability(TextureAvailableEvent event) {

        // Only TEXTURE_CREATED is posted in this class, so the other event types never arrive.
        if (event.eventType == TextureAvailableEvent.TEXTURE_EVENT.TEXTURE_CREATED) {
            // In compare mode, start playback only once both textures are available
            if (!isCompareMode) {
                setupVideoPlayBack();
            } else {
                // Each surface marks its own slot. Playback starts once both slots match, for
                // example main then compare gives {1,1}.
                availableTextures[event.textureId] = 1;

                if (availableTextures[0] == availableTextures[1]) {
                    setupVideoPlayBack();
                }
            }
        }
    }

    /**
     * Stopping first keeps the old tasks from drawing into surfaces that are about to be replaced.
     */
    private void reInitializePlayer() {
        stopPlayback();
        initialize();
    }

    /**
     * Builds the whole player for the current mode. Compare mode picks its layout from the
     * orientation at call time. Stats must load for every video shown, or the activity finishes
     * before any listener is registered.
     */
    private void initialize() {

        unlockActivityOrientation();
        if(isCompareMode) {
            if (isViewOrientationLandScape()) {
                setContentView(R.layout.activity_play_movie_landscape);
            } else {
                setContentView(R.layout.activity_play_movie_portrait);
            }
        } else {
            setContentView(R.layout.activity_play_movie_native);
        }

        // ButterKnife binds drawingWidget and bottomDefaultPanel from the newly set content view;
        // both are used by the next two calls.
        ButterKnife.bind(this);
        initializePlayerView();
        initializePlayerControls();

        boolean isMainVideoRetrieved = retrieveVideoStats();
        if (!isMainVideoRetrieved) {
            finish();
            return;
        }

        boolean isCompareVideoRetrieved = true;
        if (isCompareMode) {
            isCompareVideoRetrieved = retrieveCompareVideoStats();
        }
        if(!isCompareVideoRetrieved) {
            finish();
            return;
        }

        registerForPlaySpeedEvents();
        registerForDrawingEvents();

        if(isPreviewMode) {
            TextView titleView = (TextView) findViewById(R.id.actionbar_title);
            titleView.setText(actionBarTitle);
            drawingWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Gives each surface a listener with its slot id, 0 for the main and 1 for the compare view.
     * One drawing listener is shared by both drawing views, so either view updates the same
     * widget.
     */
    private void initializePlayerView() {

        initializeTextureBus();
        DrawingViewEventListener drawingViewEventListener = new DrawingViewEventListener();

        VideoView mainVideoView = (VideoView) findViewById(R.id.video_view);
        VideoPlayerTextureView mainViewTextureView = mainVideoView.videoPlayerTextureView;
        videoDrawingView = mainVideoView.videoDrawingView;

        mainViewTextureView.setSurfaceTextureListener(new PlayerSurfaceTextureListener(0));
        videoDrawingView.setDrawingViewEventListener(drawingViewEventListener);

        if (isCompareMode) {
            VideoView compareVideoView = (VideoView) findViewById(R.id.compare_video_view);
            VideoPlayerTextureView compareViewTextureView = compareVideoView.videoPlayerTextureView;
            videoDrawingViewCompare = compareVideoView.videoDrawingView;

            compareViewTextureView.setSurfaceTextureListener(new PlayerSurfaceTextureListener(1));
            videoDrawingViewCompare.setDrawingViewEventListener(drawingViewEventListener);
        }


    }

    /**
     * Unregisters the old bus before replacing it, and clears both texture slots so compare mode
     * waits again for two fresh surfaces.
     */
    private void initializeTextureBus() {
        if (textureAvailabilityBus != null) {
            textureAvailabilityBus.unregister(this);
            textureAvailabilityBus = null;
        }

        textureAvailabilityBus = new Bus();
        textureAvailabilityBus.register(this);
        availableTextures[0] = 0;
        availableTextures[1] = 0;
    }


    /**
     * Seek bars start disabled and scrub wheels hidden; startedPlayerTask turns them on once a
     * task is running.
     */
    private void initializePlayerControls() {

        playButton = bottomDefaultPanel.getPlaySpeedPanel().getPlayPauseButton();

        scrubberView = bottomDefaultPanel.getScrubWheel();
        mSeekBar = bottomDefaultPanel.getSeekBar();
        mSeekBar.setMax(VideoStatRetriever.NUM_SEEK_STEPS);
        mSeekBar.setEnabled(false);

        sliderMain = bottomDefaultPanel.getTimerSlider();
        sliderMain.setVisibility(View.VISIBLE);

        if (isCompareMode) {
            // Relies on the compare layouts binding a PlayerCompareBottomPanel to
            // bottom_default_panel; any other panel type makes these casts throw
            // ClassCastException.
            scrubberCompareView = ((PlayerCompareBottomPanel) bottomDefaultPanel).getCompareScrubPanel().scrubWheel;
            mSeekBarCompare = ((PlayerCompareBottomPanel) bottomDefaultPanel).getCompareSeekBar();
            mSeekBarCompare.setMax(VideoStatRetriever.NUM_SEEK_STEPS);
            mSeekBarCompare.setEnabled(false);

            sliderCompare = ((PlayerCompareBottomPanel) bottomDefaultPanel).getCompareTimerSlider();
            sliderCompare.setVisibility(View.VISIBLE);

            // hide compare button
            if (findViewById(R.id.compareButton) != null) {
                findViewById(R.id.compareButton).setVisibility(View.INVISIBLE);
            }

            // hide export button
            if (findViewById(R.id.exportButton) != null) {
                findViewById(R.id.exportButton).setVisibility(View.INVISIBLE);
            }

            // hide comment button
            if (findViewById(R.id.commentButton) != null) {
                findViewById(R.id.commentButton).setVisibility(View.GONE);
            }

            // hide tags

            taggedPersonLayout = (RelativeLayout) getActionBar().getCustomView().findViewById(R.id.tag_layout);
            if (taggedPersonLayout != null) {
                taggedPersonLayout.setVisibility(View.GONE);
            }
        }
        disableScrubControls();
    }

    /**
     * Returns false after a toast for a missing path or any of the four listed failure codes; any
     * other status counts as success.
     */
    private boolean retrieveVideoStats() {
        String moviePath = getMainFilePath();
        if (moviePath == null) {
            Toast.makeText(this, "No movie selected!", Toast.LENGTH_SHORT).show();
            return false;
        }
        videoStats = new VideoStatRetriever(moviePath);
        int retrieveStatus = videoStats.retrieveVideoStats();

        if (retrieveStatus == VideoStatRetriever.INVALID_MOVIE_FILE_CODE) {
            Toast.makeText(this, "Invalid Movie File selected!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (retrieveStatus == VideoStatRetriever.CANT_READ_FRAME_RATE_CODE ||
                retrieveStatus == VideoStatRetriever.CANT_READ_VIDEO_METADATA_CODE ||
                retrieveStatus == VideoStatRetriever.DATA_SOURCE_FAILURE_CODE) {

            Toast.makeText(this, "Error Playing Selected File", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /**
     * Same checks as retrieveVideoStats, applied to mCompareFilePath, with compare-specific
     * messages.
     */
    private boolean retrieveCompareVideoStats()  {

        if(mCompareFilePath == null) {
            Toast.makeText(this, "No Compare movie selected!", Toast.LENGTH_SHORT).show();
            return false;
        }
        videoStatsCompare = new VideoStatRetriever(mCompareFilePath);
        int retrieveStatus = videoStatsCompare.retrieveVideoStats();

        if (retrieveStatus == VideoStatRetriever.INVALID_MOVIE_FILE_CODE) {
            Toast.makeText(this, "Invalid Compared File selected!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (retrieveStatus == VideoStatRetriever.CANT_READ_FRAME_RATE_CODE ||
                retrieveStatus == VideoStatRetriever.CANT_READ_VIDEO_METADATA_CODE ||
                retrieveStatus == VideoStatRetriever.DATA_SOURCE_FAILURE_CODE) {

            Toast.makeText(this, "Error Playing Compared File", Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }

    private void registerForPlaySpeedEvents() {

        PlayerPlaySpeedControlPanel speedControlPanel = bottomDefaultPanel.getPlaySpeedPanel();
        speedControlPanel.setPlaySpeedChangeListener(new PlayerPlaySpeedControlPanel.PlaySpeedChangeListener() {
            @Override
            public void changedPlaySpeed(double speed) {
                // Speed changes before a task exists are ignored and are not saved.
                if(mPlayTask == null) return;
                // The speed is turned into an integer divisor: 0.5 gives 2, 0.25 gives 4, and 1.0
                // gives 1. The same factor goes to both tasks so they stay in step.
                currentPlayBackRate = (int) (1.0/speed);

                mPlayTask.setFixedPlaybackRate(currentPlayBackRate);
                if(mPlayTaskCompare != null) {
                    mPlayTaskCompare.setFixedPlaybackRate(currentPlayBackRate);
                }
                savePlayBackSpeed();
                // Changing the speed counts as playing for the button state.
                isPlaying = true;
                updateControls();
            }

            @Override
            public void togglePlay() {
                clickPlayPause();
            }
        });

    }

    private void savePlayBackSpeed() {
        // A private preference file keeps the factor across sessions.
        SharedPreferences preferences = getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("player_speed", currentPlayBackRate);
        editor.apply();
    }

    private void restoreLastUsedPlaySpeed() {
        SharedPreferences preferences = getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        // 0, when nothing is saved, and 1, normal speed, both leave the panel as it is. A saved 4
        // is applied as speed 1/4 = 0.25.
        int playBackFactor = preferences.getInt("player_speed", 0);
        if(playBackFactor > 1) {
            bottomDefaultPanel.getPlaySpeedPanel().changeSpeed(1.0f/playBackFactor);
        }
    }


    /**
     * In compare mode one Otto bus fans each widget action out to both drawing views, so tool,
     * colour and clear apply to both. With a single video the main drawing view is the listener
     * itself.
     */
    private void registerForDrawingEvents() {


        if (isCompareMode) {

            final Bus drawingBus = new Bus();
            drawingBus.register(videoDrawingView);
            drawingBus.register(videoDrawingViewCompare);

            drawingWidget.setDrawingToolListener(new DrawingWidget.DrawingToolListener() {
                @Override
                public void changedDrawingTool(DrawingWidget.DRAWING_TOOL tool) {
                    drawingBus.post(new DrawingWidgetEvent(DrawingWidgetEvent.TOOL_CHANGE_EVENT, tool));
                }

                @Override
                public void changedDrawingColor(int color) {
                    drawingBus.post(new DrawingWidgetEvent(DrawingWidgetEvent.COLOR_CHANGE_EVENT, color));
                }

                @Override
                public void clearDrawings() {
                    drawingBus.post(new DrawingWidgetEvent(DrawingWidgetEvent.CLEAR_ALL_EVENT));
                }
            });

        } else {
            drawingWidget.setDrawingToolListener(videoDrawingView);
        }
    }

    /**
     * Starts from the full display size and halves the axis that is shared in compare mode. In
     * landscape at 1920x1080 each view gets 960x1080, and the wrapper lays the views out
     * horizontally.
     */
    private void adjustAspectRatio(VideoView videoView, int videoWidth, int videoHeight, boolean transform) {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int viewWidth = size.x;
        int viewHeight = size.y;

        if (isCompareMode) {
            LinearLayout wrapperLayout = (LinearLayout) videoView.getParent();
            if (isViewOrientationLandScape()) {
                wrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
                viewWidth = viewWidth / 2;

            } else {
                wrapperLayout.setOrientation(LinearLayout.VERTICAL);
                viewHeight = viewHeight / 2;
            }
        }

        if (transform) {
            videoView.reScaleOnOrientation(viewWidth, viewHeight);
        } else {
            // The ratio is height over width, so a 1920x1080 video gives 1080/1920 = 0.5625.
            double aspectRatio = (double) videoHeight / videoWidth;
            videoView.setTargetAspectRatioWithDimension(aspectRatio, viewWidth, viewHeight);
            videoView.resetViewSizeToAspectFit();
        }

    }

    private boolean isViewOrientationLandScape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds the main task first and gives up if its surface is missing. The compare task is built
     * only after that. Both start after the button state is reset, and the last saved speed is
     * applied afterwards.
     */
    private void setupVideoPlayBack() {

        Log.d(TAG, "setup video playback");
        mPlayTask = setupVideoPlayBack(getMainFilePath(),
                (VideoView)findViewById(R.id.video_view), videoStats,
                scrubberView, mSeekBar, sliderMain, restoreSeekIndex);
        if(mPlayTask == null) return; // If TextureView can't be retrieved, don't go any further.

        if(isCompareMode) {
            mPlayTaskCompare = setupVideoPlayBack(mCompareFilePath,
                    (VideoView)findViewById(R.id.compare_video_view), videoStatsCompare,
                    scrubberCompareView, mSeekBarCompare, sliderCompare, restoreSeekIndexCompare);
        }

        // startedPlayerTask sets the flag to true once the task is actually running.
        isPlaying = false;
        this.updateControls();
        mPlayTask.start();
        if(isCompareMode) {
            mPlayTaskCompare.start();
        }

        restoreLastUsedPlaySpeed();
    }

    /**
     * Ties one video to its controls. A PlayBackManager built from the length and frame rate is
     * driven by the scrub wheel. One MovieSeekBarChangeListener serves as seek bar listener,
     * render callback and slider drag listener. Returns null when the view has no surface yet.
     */
    private PlayMovieTask setupVideoPlayBack(String path, VideoView videoView, VideoStatRetriever videoStatRetriever, ScrubberView scrubberView,
                                             SeekBar seekBar, final PlayerTimerSlider sliderView, Long restoreSeekIndex) {

        SurfaceTexture surface = videoView.videoPlayerTextureView.getSurfaceTexture();

        // caller should have checked surface to be available anyway
        if (surface == null) return null;

        File videoFile = new File(path);
        PlayBackManager playBackManager = new PlayBackManager(videoStatRetriever.getVideoLength(), videoStatRetriever.getVideoFrameRate());
        final PlayMovieTask playMovieTask = new PlayMovieTask(videoFile, new Surface(surface), playBackManager, videoStatRetriever, this);
        // A null index leaves the task to start at its default position.
        if(restoreSeekIndex != null) {
            playMovieTask.setInitialSeekPosition(restoreSeekIndex);
        }

        scrubberView.setScrubberCallBack(playBackManager);
        final MovieSeekBarChangeListener seekBarListener = new MovieSeekBarChangeListener(playMovieTask,
                seekBar, sliderView, videoStatRetriever.getStepValueInMicroseconds(),
                videoStatRetriever.getVideoLength());
        playBackManager.setRenderCallback(seekBarListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        adjustAspectRatio(videoView, videoStatRetriever.getVideoWidth(), videoStatRetriever.getVideoHeight(), false);

        sliderView.setOnSliderDragListener(seekBarListener);
        sliderView.setAssociatedSeekBar(seekBar);
        // The slider is reset to zero with no position until the first rendered frame reports one.
        sliderView.updateSlider(0, null);

        return playMovieTask;
    }


    /**
     * True if either running task reports paused; togglePlaybackForVideo uses this so that one
     * paused video resumes both.
     */
    private boolean isEitherVideoPaused() {
        if( (mPlayTask != null && mPlayTask.isVideoPaused()) ||
                mPlayTaskCompare != null && mPlayTaskCompare.isVideoPaused()) {
            return true;
        }
        return false;
    }
    private void togglePlaybackForVideo() {
        if(mPlayTask == null) return; // If there is no PlayMovieTask, don't do anything.

        // If either video is paused both resume, otherwise both pause; the compare task follows
        // the main task's new state.
        if (isEitherVideoPaused()) {
            isPlaying = true;
            mPlayTask.resumePlaybackForVideo();
        } else {
            isPlaying = false;
            mPlayTask.pausePlaybackForVideo();
        }

        if(mPlayTaskCompare != null) {
            if (isPlaying == true) {
                mPlayTaskCompare.resumePlaybackForVideo();
            } else {
                mPlayTaskCompare.pausePlaybackForVideo();
            }
        }

        this.updateControls();
    }

    /**
     * Pauses whichever tasks exist and clears the flag. Seeking and lifecycle pauses use it.
     */
    private void forcePause() {

        isPlaying = false;
        if(mPlayTask != null) {
            mPlayTask.pausePlaybackForVideo();
        }

        if(mPlayTaskCompare != null) {
            mPlayTaskCompare.pausePlaybackForVideo();
        }

        this.updateControls();
    }

    /**
     * Cancels any review first, because the telestrator calls in cancelReview need the tasks still
     * present.
     */
    private void stopPlayback() {
        cancelReview();

        if (mPlayTask != null) {
            mPlayTask.stopPlaybackForVideo();
            mPlayTask.cancelPlayback();
            mPlayTask = null;
        }
        if (mPlayTaskCompare != null) {
            mPlayTaskCompare.stopPlaybackForVideo();
            mPlayTaskCompare.cancelPlayback();
            mPlayTaskCompare = null;
        }
    }

    private void updateControls() {
        playButton.setSelected(isPlaying);
    }

    /**
     * May arrive off the UI thread, so the view changes are posted with runOnUiThread.
     */
    @Override
    public void stoppedPlayTask() {
        isPlaying = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControls();
                disableScrubControls();
            }
        });

    }


    @Override
    public void startedPlayerTask() {
        isPlaying = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControls();
                enableScrubControls();
            }
        });

    }

    /**
     * Posts on the texture bus when its surface becomes available, and clears its slot when the
     * surface is destroyed.
     */
    private class PlayerSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        private int textureId;

        PlayerSurfaceTextureListener(int textureId) {

            this.textureId = textureId;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A null bus means initialize has not run yet, so the event is dropped.
            if (textureAvailabilityBus == null) return;
            textureAvailabilityBus.post(new TextureAvailableEvent(textureId, TextureAvailableEvent.TEXTURE_EVENT.TEXTURE_CREATED));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            availableTextures[textureId] = 0;
            // Returning false leaves the SurfaceTexture unreleased by the TextureView, as the
            // Android contract for this callback specifies.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Keeps one seek bar and its timer slider in step with one task. The user's seeks go into the
     * task, and rendered positions go back onto the controls. Every user seek pauses both videos.
     */
    private class MovieSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener, PlayBackManager.RenderCallback,
            PlayerTimerSlider.OnSliderDragListener {

        PlayMovieTask playTask;
        SeekBar seekBar;
        private long stepValueInMicroseconds;
        PlayerTimerSlider slider;
        /**
         * While the user drags, renderedPosition skips its updates so the thumb is not pulled back
         * under the finger.
         */
        boolean isTrackingTouch;
        private long videoLength;

        public MovieSeekBarChangeListener(final PlayMovieTask playTask, SeekBar seekBar,
                                          final PlayerTimerSlider slider, long stepValueInMicroseconds,
                                          long videoLength) {
            this.playTask = playTask;
            this.seekBar = seekBar;
            this.slider = slider;
            this.stepValueInMicroseconds = stepValueInMicroseconds;
            this.videoLength = videoLength;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress from renderedPosition also fires this callback, so only user changes
            // seek.
            if (fromUser && playTask != null) {
                // this is triggered by a seek bar being seeked also as the player moves to a new position
                // so call seekTo only if changed by user
                playTask.seekTo(progress);
                // The length is given in seconds and the position as null, so the slider shows
                // only the total until the next frame renders.
                slider.updateSlider(videoLength / 1000000f, null);
                forcePause();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTrackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTrackingTouch = false;
        }

        @Override
        public void renderedPosition(final long pos) {
            if (!isTrackingTouch) {

                // The microsecond position is divided by the step size to get the step index:
                // 2,500,000 with a step of 100,000 gives step 25.
                final int step = (int) (pos / stepValueInMicroseconds);
                seekBar.setProgress(step);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // Both values are divided by 1,000,000, so a 12,000,000 length and a
                            // 2,500,000 position appear as 12.0 and 2.5.
                            slider.updateSlider(videoLength/1000000f, pos/1000000f);
                    }
                });
            }
        }

        @Override
        public void updatePlayBackState() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If either video is paused, both are paused so the pair stays in step;
                    // isPlaying is set first only for forcePause to clear.
                    if(isEitherVideoPaused()) {
                        isPlaying = true;
                        forcePause();
                    } else {
                        PlayMovieNativeActivity.this.updateControls();
                    }
                }
            });
        }

        /**
         * Called from slider drags. Unlike onProgressChanged, it must move the seek bar itself.
         */
        @Override
        public void changeProgress(SeekBar seekBar, int progress) {

            if(playTask != null) {
                playTask.seekTo(progress);
                seekBar.setProgress(progress);
                slider.updateSlider(videoLength/1000000f, null);
                forcePause();
            }
        }
    }

    /**
     * Keeps the drawing widget in line with the drawing views: it ends drawing when one is
     * abandoned, and takes on the tool and colour of a selected drawing.
     */
    private class DrawingViewEventListener implements VideoDrawingView.DrawingViewEventListener {

        @Override
        public void firstDrawingAdded() {
        }

        @Override
        public void gaveUPDrawing() {
            drawingWidget.endDrawing();
        }

        @Override
        public void allDrawingsCleared() {
            //unused
        }

        @Override
        public void selectedDrawing(DrawingWidget.DRAWING_TOOL tool, int color) {
            drawingWidget.changeColor(color);
            drawingWidget.changeTool(tool);
        }
    }

    /**
     * The compare controls are touched only when the compare seek bar exists, which is true only
     * after compare mode has been initialised.
     */
    private void disableScrubControls() {
        scrubberView.setVisibility(View.INVISIBLE);
        mSeekBar.setEnabled(false);
        if (mSeekBarCompare != null) {
            scrubberCompareView.setVisibility(View.INVISIBLE);
            mSeekBarCompare.setEnabled(false);
        }
    }

    private void enableScrubControls() {
        scrubberView.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(true);
        if (mSeekBarCompare != null) {
            scrubberCompareView.setVisibility(View.VISIBLE);
            mSeekBarCompare.setEnabled(true);
        }
    }

    /**
     * With no task yet, for example when the surface was not ready on resume, a tap tries to build
     * playback again and shows a toast if that still fails.
     */
    private void clickPlayPause() {

        if (mPlayTask != null) {
            Log.v(TAG, "pausing movie");
            togglePlaybackForVideo();
        } else {

            setupVideoPlayBack();
            if (mPlayTask == null) {
                Toast.makeText(this, "Video Resource not ready yet!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void compareButtonClicked(View view) {

        Analytics.logEvent("VideoCompareClicked", null);

        // The result returns through onActivityResult with REQUEST_CODE_PICK_VIDEO.
        Intent selectIntent = new Intent(null, null,
                PlayMovieNativeActivity.this, CompareSelectorActivity.class);
        startActivityForResult(selectIntent, REQUEST_CODE_PICK_VIDEO);
    }


    /**
     * Saves any tags associated with this particular file
     * */
    private void saveTags(VideoTag tag, Person person) {
        // The technique is copied into a fresh VideoTag with only the tag and subtag, so the
        // chosen tag object is not stored on the video itself.
        if (tag != null) {
            VideoTag newTag = new VideoTag();
            newTag.setTag(tag.getTag());
            newTag.setSubTag(tag.getSubTag());
            mVideo.setVideoTag(newTag);
        }
        if(person != null) {

            // Check if Person already exists, if so, it should have an id
            Person existingPerson = PersonDAO.findPersonByGuId(getContentResolver(), person.getGuId());
            if(existingPerson == null) {
                person.persistToDatabase(getContentResolver());
            } else {
                person = existingPerson;
            }

            // Check that this person is not the current athlete (you are always your own athlete)
            // nor the placeholder of an untagged video
            if(person.getGuId() != null
                    && !person.getGuId().equals(Person.getUnknownPersonObj().getGuId())
                    && LoginUtils.getLoggedInPerson() != null
                    && !person.getGuId().equalsIgnoreCase(LoginUtils.getLoggedInPerson().getGuId())) {

                PersonDAO.addPersonAsAthlete(getContentResolver(), person);
                // If the person was added as an athlete and the user is online, sync the teammate
                if(NetworkUtils.isOnline()) {
                    AthleteSyncManager.getSharedInstance().addTeammate(person, null);
                }
            }

            mVideo.setTaggedPerson(person);

        }

        //save tags
        VideoDAO.updateVideo(getContentResolver(), mVideo);

        // Cloud videos also push the new tag data; local-only videos are just updated in the
        // database.
        if(mVideo.isOnCloud()) {
            VideosSyncManager.updateVideoCloudTagData(this, mVideo, person);
        }

    }

    /**
     * Share button clicked method to open ShareDialogActivity for this video
     */
    public void videoShareClicked(View view) {

        // Log event to analytics services
        VideoAnalytics.logShareClickedEvent(this);

        Intent intent = new Intent(this, ShareDialogActivity.class);
        // The share dialog gets the local database id, not the cloud video id.
        intent.putExtra("extra_videoid", mVideo.getDatabaseId());
        startActivity(intent);
    }

    /**
     * Comment button clicked method to open CommentActivity for this video
     */
    public void videoCommentClicked(View view) {

        // Log event to analytics services
        VideoAnalytics.logCommentClickedEvent(mVideo.getVideoId());

        Intent intent = new Intent(this, CommentActivity.class);
        // The comment screen also gets the database id; the analytics call above uses the video id
        // instead.
        intent.putExtra(CommentActivity.EXTRA_VIDEO_DB_ID, mVideo.getDatabaseId());
        startActivity(intent);
    }

    public void playerBackButtonClicked(View view) {

        // check to see if the tagging fragment is in view
        if(getSupportFragmentManager().findFragmentByTag(TaggingFragment.TAG) != null) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public void reviewButtonClicked(View view) {
        if(isReviewOn) {
            stopReview();
        } else {
            startReview();
        }
        // The flag is flipped after the call; cancelReview also resets it to false from elsewhere.
        isReviewOn = !isReviewOn;
    }

    /**
     * Cancels recording of review draw events
     * */
    private void cancelReview() {
        // Runs on every stopPlayback, so it returns early unless a review recording exists.
        // Otherwise it restores the button, drops the telestrator on both tasks and deletes the
        // recording's files.
        isReviewOn = false;

        if(mReviewVideo == null) return;
        reviewButton.setText("Review");
        reviewButton.setTextColor(getResources().getColor(R.color.white));

        if(mPlayTask != null) {
            mPlayTask.cancelTelestratorForVideo();
        }

        if(mPlayTaskCompare != null) {
            mPlayTaskCompare.cancelTelestratorForVideo();
        }

        unlockActivityOrientation();
        mReviewVideo.deleteVideoFiles();
        mReviewVideo = null;
    }

    /**
     * Stops the interactions with the drawing widget and saves effects for persistence
     * */
    private void stopReview() {
        reviewButton.setText("Review");
        reviewButton.setTextColor(getResources().getColor(R.color.white));

        // The review video is stored before the telestrators end, and mReviewVideo is cleared only
        // after the generator has been set up with it.
        VideoDAO.persistToDatabase(getContentResolver(), this.mReviewVideo);

        if(mPlayTask != null) {
            mPlayTask.endTelestratorForVideo();
        }

        if(mPlayTaskCompare != null) {
            mPlayTaskCompare.endTelestratorForVideo();
        }

        unlockActivityOrientation();

        // create review data object, serialize and start generation
        ReviewVideoData reviewVideoData = new ReviewVideoData(
                this.mReviewVideo.getVideoId(),
                this.mVideo.getVideoFilePath(),
                this.mCompareFilePath);
        reviewVideoData.serializeData();

        ReviewGenerator reviewGenerator = new ReviewGenerator(this.mReviewVideo, this.mVideo.getVideoFilePath(), true);
        reviewGenerator.initializeReviewGenerator();
        this.mReviewVideo = null;
    }

    private void startReview() {

        reviewButton.setText("End Review!");
        reviewButton.setTextColor(getResources().getColor(R.color.holo_red_light));
        // Orientation stays locked during recording, and each end of a review unlocks it again.
        lockActivityOrientation();
        mReviewVideo = Video.createVideoForRecording();
        mReviewVideo.setReview(true);
        mReviewVideo.setVideoType(Video.VideoType.ReviewVideo);
        mReviewVideo.setVideoStatus(Video.VideoStatus.PENDING_REVIEW);
        // The staged directory is passed to both telestrators. The boolean argument is true for
        // the main video and false for the compare one.
        mReviewVideo.stageDirectory();

        if(mPlayTask != null) {
            mPlayTask.initializeTelestratorForVideo(mReviewVideo.getDirectory(), true);
        }

        if(mPlayTaskCompare != null) {
            mPlayTaskCompare.initializeTelestratorForVideo(mReviewVideo.getDirectory(), false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_VIDEO) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives -1, which goes to the lookup; a null result is ignored by
                // processSelectedVideoForComparison.
                Long videoId = data.getLongExtra(
                        CompareSelectorActivity.EXTRA_SELECTED_VIDEO, -1);
                Video video = VideoDAO.findMyVideoByDBId(getContentResolver(), videoId, LoginUtils.getLoggedInPersonDBId());
                processSelectedVideoForComparison(video);
            } else {
                Toast.makeText(this, "No video selected!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void processSelectedVideoForComparison(Video video) {

        if (video == null) return;

        mCompareFilePath = video.getVideoFilePath();
        File videoFile = new File(mCompareFilePath);
        // Only an existing file switches to compare mode. Playback is then stopped and the player
        // rebuilt with the compare layout, and the new surfaces start playback once both are
        // ready.
        if (videoFile.exists()) {
            isCompareMode = true;
            stopPlayback();
            initialize();
            Log.d(TAG, "Selected Video:" + video);
        } else {
            // The path is cleared so that a missing file leaves compare mode off.
            mCompareFilePath = null;
            Toast.makeText(this, "No video found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bus payload naming the surface slot, 0 for main and 1 for compare, and the kind of texture
     * change.
     */
    private static class TextureAvailableEvent {

        public enum TEXTURE_EVENT{TEXTURE_CREATED, TEXTURE_CHANGED, TEXTURE_DESTROYED}
        int textureId;
        TEXTURE_EVENT eventType;

        public TextureAvailableEvent(int id, TEXTURE_EVENT commandEvent) {
            this.textureId = id;
            this.eventType = commandEvent;
        }

    }

}
