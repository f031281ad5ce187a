/*
 * Hosts the app's main screen: a navigation drawer whose rows select which fragment fills the
 * content frame, or launch outside actions such as a video file picker, a web page or an email
 * draft. Each drawer row's position is read as a MenuOption ordinal, and selectDrawerItem turns
 * that option into fragment transactions. Every non-default fragment goes on the back stack under
 * its class simple name, and fragmentPositionMap maps that name back to its option. After each
 * back-stack change, the listener re-derives the checked row and the title from the top entry. The
 * fragments, the map and the selection are static, so a recreated activity can reuse them.
 */
package com.quataza.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appsee.Appsee;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.squareup.picasso.Picasso;
import com.quataza.app.adapters.CustomDrawerAdapter;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.fragments.CommunityFragment;
import com.quataza.app.fragments.SettingsFragment;
import com.quataza.app.fragments.TeamFragment;
import com.quataza.app.fragments.VideoListFragment;
import com.quataza.app.importer.FileImporter;
import com.quataza.app.importer.ImportQueue;
import com.quataza.app.intenthandlers.QuatazaIntentManager;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.notifications.SNSMessageServiceManager;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.view.Drawing;
import com.quataza.app.widgets.DrawerItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CentralActivity extends QuatazaActivity implements VideoListFragment.VideoListFragmentListener {
	
	// the Activity fields
	protected static final String TAG = CentralActivity.class.getSimpleName();
	private FragmentManager manager;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
    /**
     * True until the default fragment has been placed in the content frame; selectDrawerItem and
     * onCreate use it to tell a first placement from a later return to the root.
     */
    private static boolean isEmptyDrawer = true;
	/**
	 * Set in onCreate to the most recently created activity; VideoDocumentProvider passes it to
	 * the import handler.
	 */
	private static CentralActivity instance;
	private static final QuatazaIntentManager quatazaIntentManager = QuatazaIntentManager.getSharedIntentManager();
	private static ActivityState activityState = ActivityState.DESTROYED;
	
	// navigation drawer variables
	CustomDrawerAdapter adapter;
	List<DrawerItem> dataList;
	
	// AppState Fields
    private static HashMap<String,MenuOption> fragmentPositionMap;
	/**
	 * The option whose fragment is showing; null means nothing has been selected since the
	 * fragments were last initialized or cleaned up.
	 */
	private static MenuOption currentMenuOption = null;
	MenuOption defaultMenuOption = MenuOption.VIDEOS;
    /**
     * Null from onCreate until the first resume or pause, then true while resumed and false while
     * paused.
     */
    private Boolean activityVisible = null;

	// different fragments we display
	private static VideoListFragment videoListFragment;
	private static SettingsFragment settingsFragment;
	private static TeamFragment teamFragment;
	private static VideoDocumentProvider videoDocumentProvider;
    private SNSMessageServiceManager snsMessageServiceManager;

    // Navigation drawer options, in drawer order
	public enum MenuOption {
		VIDEOS,
		IMPORT,
		TEAM,
		SETTINGS,
		FAQ,
		SUPPORT,
		REQUEST_FEATURE,
		COMMUNITY
	};
	
	public static CentralActivity getInstance() {
		return instance;
	}

    public ActivityState getActivityState() {
        return activityState;
    }

	public ImportQueue getImportQueue() {
		return quatazaIntentManager.getFileImportIntentHandler().getImportQueue();
	}

    /**
     * Separates "not yet resumed or paused" (null) from a real visibility value, so callers can
     * check this before unboxing activityVisible.
     */
    private boolean isActivityCreated() {
        return activityVisible != null;
    }
	
	public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
		activityState = ActivityState.RESUMED;
        activityVisible = true;
    }

    public void activityPaused() {
		activityState = ActivityState.PAUSED;
        activityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		activityState = ActivityState.DESTROYED;
		// The activity that owns the import queue's progress indicator is going away, so the
		// indicator is detached here.
		getImportQueue().removeProgressIndicator();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);

		// Because the fields below are static, a savedInstanceState with a placed default fragment
		// means the old fragments, map and back stack can be reused rather than rebuilt.
		GeneralUtils.checkForPermissionsMAndAbove(this, false);
        activityVisible = null;
		instance = this;
		setContentView(R.layout.activity_central);
		
		snsMessageServiceManager = new SNSMessageServiceManager();
				
		manager = getSupportFragmentManager();
		getCurrentFragmentManager().addOnBackStackChangedListener(new CentralFragmentBackStackChangedListener());
        dataList = new ArrayList<>();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

        // The drawer header is filled only when someone is logged in; without a profile picture
        // URL a placeholder icon is shown instead of loading one.
        Person loggedInPerson = LoginUtils.getLoggedInPerson();
        if (loggedInPerson != null) {
            ((TextView) findViewById(R.id.drawer_athlete_name)).setText(loggedInPerson.getFirstName());
            ((TextView) findViewById(R.id.drawer_athlete_email)).setText(loggedInPerson.getEmailId());
            if (loggedInPerson.getProfilePicUrl() != null) {
                int iconSize = (int) Drawing.getDeviceIndependentPixelUnit(50);
                Picasso.with(getApplicationContext()).load(loggedInPerson.getProfilePicUrl()).resize(iconSize, iconSize).centerCrop().into((ImageView) findViewById(R.id.user_pic_icon));
            } else {
                ((ImageView) findViewById(R.id.user_pic_icon)).setImageResource(R.drawable.ic_profile_missing);
            }
        }

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		adapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, dataList);
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setDivider(null);

		// enable ActionBar app icon to behave as action to toggle nav drawer
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_action_bar_navigation_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

        // Row order must match MenuOption order, because a row's position is used as an option
        // ordinal. VIDEOS is 0, IMPORT 1, TEAM 2 and SETTINGS 3; COMMUNITY has no row.
        dataList.add(new DrawerItem("Videos", R.drawable.nav_videos));
        dataList.add(new DrawerItem("Import Video", R.drawable.nav_import));
        dataList.add(new DrawerItem("Athletes", R.drawable.nav_team));

        // Runs before the settings row is built, because a version change sets
        // show_settings_notification, and that makes the Settings row below show a badge count of
        // 1.
        checkForNewAppVersion();
        SharedPreferences sharedPreferences = getSharedPreferences("QuatazaPreferences", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("isUserAppsee", false)) {
            Appsee.setUserId(LoginUtils.getLoggedInAccountId());
        }

        if (sharedPreferences.getBoolean("show_settings_notification", true)) {
            dataList.add(new DrawerItem("Settings", R.drawable.nav_settings, true, 1 ));
        } else {
            dataList.add(new DrawerItem("Settings", R.drawable.nav_settings, true));
        }

        dataList.add(new DrawerItem("FAQ & Tutorials", R.drawable.nav_help, true));
        dataList.add(new DrawerItem("Contact Support", R.drawable.nav_contact, true));
        dataList.add(new DrawerItem("Request Feature", R.drawable.nav_request, true));

        // A restored activity whose default fragment was already placed only re-syncs the drawer
        // with the existing back stack. Otherwise new fragments are created and the default option
        // is shown.
        if (savedInstanceState != null && !isEmptyDrawer) {
            updateUIWithTopStackFragment();
        } else {
            initializeAllFragments();
            selectDrawerItem(defaultMenuOption);
        }
        if (getIntent() != null) {
            // The launch step runs before the intent is handed to the shared intent manager.
            if (!isAppLaunched()) {
                forceAppLaunch();
            }
            quatazaIntentManager.handleIntent(getIntent(), this);
        }
	}

    private void initializeAllFragments() {
        currentMenuOption = null;
        isEmptyDrawer = true;
        videoListFragment = new VideoListFragment();
        settingsFragment = new SettingsFragment();
        teamFragment = new TeamFragment();
        videoDocumentProvider = new VideoDocumentProvider();
        fragmentPositionMap = new HashMap<>();
    }

    @Override
	protected void onResume() {
		super.onResume();
        activityResumed();
        // Registration is repeated on every resume, not only once in onCreate.
        snsMessageServiceManager.register(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }

    public ActionBarDrawerToggle getDrawer()
	{
		return mDrawerToggle;
	}
	
	public DrawerLayout getDrawerLayout()
	{
		return mDrawerLayout;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action-bar item closes the drawer before the toggle decides whether the tap was its
		// own.
		mDrawerLayout.closeDrawers();
		if (mDrawerToggle.onOptionsItemSelected(item)) {	
			return true;
		}    	
    	return false;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// Only rows whose getTitle is null navigate; other rows ignore clicks. The position
			// indexes MenuOption directly, e.g. position 2 becomes TEAM.
			if (dataList.get(position).getTitle() == null) {
				selectDrawerItem(MenuOption.values()[position]);
			}
		}
    }
    
    /**
     * Places the option's fragment, or performs its one-off action, then marks it in the drawer.
     * Non-navigating options keep the previous selection by calling
     * closeDrawerRetainingLastSelection.
     */
    public void selectDrawerItem(MenuOption menuItem)
	{
        // Ignores selections while the activity is paused. The created check comes first, because
        // isActivityVisible unboxes a Boolean that is null before the first resume.
        if (isActivityCreated() && !isActivityVisible()) return;
		// Choosing the option already shown only closes the drawer, so it never stacks a duplicate
		// entry.
		if (menuItem == currentMenuOption) {
			mDrawerLayout.closeDrawers();
			return;
		}
		
		Fragment homeFragment = videoListFragment;
		switch (menuItem) {
			case VIDEOS:
				homeFragment = videoListFragment;
				break;
			case IMPORT:
				if (!FileImporter.isImportAvailable()) {
					FileImporter.showImportNotAvailableAlert(this, null);
					closeDrawerRetainingLastSelection();
					return;
				}
				videoDocumentProvider.performFileSearch();
				closeDrawerRetainingLastSelection();
				return;
			case SETTINGS:
                // if there were any notifications, reset the count
                if (dataList.get(3).getNotificationCount() > 0) {
                    dataList.get(3).setNotificationCount(0);
                    adapter.notifyDataSetChanged();
                }
				homeFragment = settingsFragment;
				break;
			case TEAM:
				homeFragment = teamFragment;
				break;
			case FAQ:
				openFAQ();
				closeDrawerRetainingLastSelection();
				return;
			case SUPPORT:
				openSupportEmailClient();
				closeDrawerRetainingLastSelection();
				return;
			case REQUEST_FEATURE:
				openUserVoice();
				closeDrawerRetainingLastSelection();
				return;
			case COMMUNITY:
				// A new instance is built on every selection, but the tag is its class name. If a
				// CommunityFragment is already stacked, the code below pops back to that entry and
				// this instance is not used.
				homeFragment = new CommunityFragment();
				break;
            default:
                break;
        }

        String fragmentTag = getFragmentKey(homeFragment);
        if (menuItem == defaultMenuOption) {
			// The default fragment is the root. It is placed without a back-stack entry, so the
			// stack holds only the screens opened from it.
			if (isEmptyDrawer) {
				getCurrentFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment).commit();
				isEmptyDrawer = false;
                fragmentPositionMap.put(fragmentTag, menuItem);
			} else {
				BackStackEntry backStackEntry = getCurrentFragmentManager().getBackStackEntryAt(0);
				// POP_BACK_STACK_INCLUSIVE pops the first entry and everything above it, leaving
				// only the root default fragment.
				getCurrentFragmentManager().popBackStack(backStackEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else {
			// A fragment not yet stacked is added under its class name. If it is already stacked,
			// flag 0 pops down to that entry and keeps it on top. Example: with stack
			// [TeamFragment, SettingsFragment], choosing TEAM removes only SettingsFragment.
			if (isFragmentInStack(homeFragment) == false) {
				getCurrentFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment).addToBackStack(fragmentTag).commit();
                fragmentPositionMap.put(fragmentTag, menuItem);
                Log.d(TAG, "Add item Map:" + fragmentPositionMap);
            } else if (getCurrentFragmentManager().getBackStackEntryCount() > 0) {
				getCurrentFragmentManager().popBackStack(fragmentTag, 0);
				Log.d(TAG, "PopBack TO existing fragment: " + fragmentTag);
			}
		}
		// The drawer is marked right away; the back-stack listener marks it again once the
		// transaction is applied.
		updateDrawerWithItem(menuItem);
		mDrawerLayout.closeDrawers();
	}

    @Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
        Fragment currentFragment = getCurrentFragmentManager().findFragmentById(R.id.content_frame);
        // The video list gets the first chance to handle back, and a true result stops the press
        // here.
        if (currentFragment instanceof VideoListFragment) {
            if (((VideoListFragment) currentFragment).handleBackPressed()) {
                return;
            }
        }

		// With an empty back stack a press the video list did not take leaves the root screen. The
		// static state is reset so the next onCreate builds fresh fragments instead of reusing a
		// stale map.
		if (getCurrentFragmentManager().getBackStackEntryCount() == 0) {
			cleanUpFragmentStack();
		}
        super.onBackPressed();
	}

    private void cleanUpFragmentStack() {
		isEmptyDrawer = true;
        currentMenuOption = null;
        fragmentPositionMap.clear();
	}

    /**
     * The class simple name serves as the back-stack name and the map key, so each fragment class
     * has at most one identity in the stack.
     */
    private String getFragmentKey(Fragment fragment) {
		return fragment.getClass().getSimpleName();
	}

    /**
     * Scans from the top of the stack down; a match on the class name means that screen is already
     * open somewhere below.
     */
    private boolean isFragmentInStack(Fragment newFragment) {
		int stackCount = getCurrentFragmentManager().getBackStackEntryCount();
		for (int stackCounter = stackCount - 1; stackCounter >= 0; stackCounter--) {
			BackStackEntry backStackEntry = getCurrentFragmentManager().getBackStackEntryAt(stackCounter);
			if (backStackEntry.getName().equals(getFragmentKey(newFragment))) return true;
		}
		return false;
	}
	
	private class CentralFragmentBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {

         @Override
        public void onBackStackChanged() {
            Log.d(TAG, "\n----------  --------  --------  -------- \n");
            // Keeps the drawer check and title in step with whatever the stack now shows,
            // including after back presses and pops started by selectDrawerItem.
            updateUIWithTopStackFragment();
        }

    }

    public FragmentManager getCurrentFragmentManager() {
		return manager;
	}

    // results come back from the file picker started by the document provider
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Every result is forwarded; the provider itself filters on the request code used by
        // performFileSearch.
        videoDocumentProvider.onActivityResult(requestCode, resultCode, resultData);
    }
	
	public class VideoDocumentProvider {
		
		private final String TAG = VideoDocumentProvider.class.getSimpleName();
		
		public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
			// The request code must match the 1337 passed to startActivityForResult in
			// performFileSearch. Cancelled picks and a null result are ignored.
			if (requestCode == 1337 && resultCode == Activity.RESULT_OK) {
				if (resultData != null) {
					Uri fileUri = resultData.getData();
					Log.i(TAG, "Uri: " + fileUri.toString());
					
					quatazaIntentManager.getFileImportIntentHandler().importFileWithUri(fileUri, CentralActivity.getInstance());
				}
			}
		}
		
		public void performFileSearch() {
			
			// ACTION_GET_CONTENT lets the user pick a file to import
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		
		    // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		    intent.setType("video/*");
		
		    // This is the enclosing activity's method, so the result arrives in
		    // CentralActivity.onActivityResult.
		    startActivityForResult(intent, 1337);
		}
	}

    @Override
    public void setTitle(CharSequence title) {
        getActionBar().setTitle(title);
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

    @Override
    public void onVideoClicked(Video video) {
        playVideoFile(video.getDatabaseId());
    }

    /*
     * Open a video in the player by its database id
     */
    public void playVideoFile(Long videoId)
    {
        // check for file existence before trying to start
        Video video = VideoDAO.findVideoByDBId(getContentResolver(), videoId, false, false);
        // A missing database row or a missing file on disk ends the call silently, without opening
        // the player.
        if (video == null || !video.doesVideoFileExist()) {
            return;
        }

        Intent i = new Intent(this, PlayMovieNativeActivity.class);
        // The player receives only the database id, under this extra key.
        i.putExtra("com.quataza.extras.videoId", videoId);
        startActivity(i);
    }


    private void updateUIWithTopStackFragment() {
		int stackCount = getCurrentFragmentManager().getBackStackEntryCount();
		Log.d(TAG, "Stack Size: " + stackCount);
        Log.d(TAG, "updateUIWithTopStackFragment Map:" + fragmentPositionMap);
        // An empty stack means the root default fragment is showing. Otherwise the top entry's
        // name is looked up in the map, and a name with no mapping leaves the drawer unchanged.
        if (stackCount > 0) {
            BackStackEntry backStackEntry = getCurrentFragmentManager().getBackStackEntryAt(stackCount - 1);
			String fragmentKey = backStackEntry.getName();

            MenuOption menuOption = fragmentPositionMap.get(fragmentKey);
            if (menuOption != null) {
                int position = menuOption.ordinal();
                Log.d(TAG, "Top item position:" + position);
				updateDrawerWithItem(menuOption);
            } else {
                Log.d(TAG, "NO item position Found");
            }
			Log.d(TAG, "[Top Fragment] Name: " + fragmentKey + " id: " + backStackEntry.getId());
		} else {
            updateDrawerWithItem(defaultMenuOption);
        }
	}

    private void updateDrawerWithItem(MenuOption menuItemSelection) {
        // A null option is ignored. That happens when closeDrawerRetainingLastSelection runs
        // before anything has been selected.
        if (menuItemSelection == null) return;
        currentMenuOption = menuItemSelection;
        int menuItemIndex = menuItemSelection.ordinal();
        mDrawerList.setItemChecked(menuItemIndex, true);
        // The title comes from the option's drawer row; COMMUNITY has no row, so it keeps the title.
        if (menuItemIndex < dataList.size()) {
            setTitle(dataList.get(menuItemIndex).getItemName());
        }
        // Invalidating rebuilds the options menu for the newly selected screen.
        invalidateOptionsMenu();
    }

    public void loadCommentForVideo(long videoDbId) {
        Intent commentIntent = new Intent(this, CommentActivity.class);
        commentIntent.putExtra(CommentActivity.EXTRA_VIDEO_DB_ID, videoDbId);
        startActivity(commentIntent);
    }
	
	/**
	 * Re-applies the current option's check and title, so an action that opens no fragment does
	 * not leave its own row looking selected.
	 */
	private void closeDrawerRetainingLastSelection()
	{
        updateDrawerWithItem(currentMenuOption);
		mDrawerLayout.closeDrawers();
	}
	
	private void openUserVoice() {
		String url = getResources().getString(R.string.user_voice_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	} 
	
	private void openFAQ() {
		String url = getResources().getString(R.string.user_faq_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

    private void openSupportEmailClient() {
		// ACTION_SENDTO with a mailto URI targets email apps; the subject comes from resources.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_email_subject));
		
		String deviceName = getDeviceName();
		String osVersion = android.os.Build.VERSION.RELEASE;
		
        // Make additional text, almost like a signature e.g my app's version, phone model,...etc
        String additionalText = getResources().getString(R.string.support_email_text)
        						+ " " 
        						+ "2 Beta" 
        						+ "(" 
        						+ 2000017 
        						+ ")"
        						+ "\nModel: " 
        						+ deviceName 
        						+ " "
        						+ "\nOS: " 
        						+ osVersion 
        						+ " " 
        						+ "\nMisc: " 
        						+ Build.PRODUCT 
        						+ "-"
        						+ Build.BRAND;
        
        emailIntent.putExtra(Intent.EXTRA_TEXT, additionalText);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	/**
     * Returns the consumer friendly device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. Manufacturer "HTC" with model "HTC One" gives "HTC
        // One"; manufacturer "samsung" with model "SM-G900" gives "Samsung SM-G900".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives ""; otherwise only the first character can change, e.g. "lge"
        // becomes "Lge".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    private void checkForNewAppVersion() {
    	// check for new app version
    	SharedPreferences prefs = getSharedPreferences("QuatazaPreferences", MODE_PRIVATE);
		
		// The stored code defaults to 0, so it differs from the current code on first run and on
		// any change of version.
		int versionCode = prefs.getInt("app_version_code", 0);
		int versionCodeUpdate = 2000017;

		if (versionCode != versionCodeUpdate) {
			String versionName = "2 Beta";
			// Records the new version, turns the settings badge back on, and resets the athlete
			// sync time to time zero.
			prefs.edit().putString("app_version", versionName).putInt("app_version_code", versionCodeUpdate).apply();
			prefs.edit().putBoolean("show_settings_notification", true).apply();
			// Reset their sync time
			AthleteSyncManager.getSharedInstance().updateAthleteSyncTime(new Date(0));
		}
    }

}
