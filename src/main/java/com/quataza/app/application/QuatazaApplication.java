package com.quataza.app.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quataza.app.activities.WebLoginActivity;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.database.DBAdapter;
import com.quataza.app.models.Person;
import com.quataza.app.network.BackgroundVideoEventHandler;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.HttpHelper;
import com.quataza.app.network.VideoProgressStateManager;
import com.quataza.app.utils.AssetsPropertyReader;
import com.quataza.app.utils.DeviceUuidFactory;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NotificationManager;
import com.quataza.app.utils.VideoUtils;

import java.util.Properties;

/**
 * The app's Application. Keeps the application context for the static helpers and sets up, once
 * per process, what the rest of the app expects to be ready: the video folder, the REST endpoint
 * and device id, the database, the logged-in person, the background transfer handler and the
 * notification channels.
 */
public class QuatazaApplication extends Application {

    protected static final String TAG = QuatazaApplication.class.getSimpleName();

    private static Context context;

    /**
     * The review feature is part of this build. Whether the player offers the Review button is the
     * user's choice (pref_key_enable_reviews).
     */
    public static boolean isReviewFeatureEnabled = true;

    /**
     * The single handler that turns upload, download and review events into video status changes.
     * Its progress maps are what the video grid shows.
     */
    private static BackgroundVideoEventHandler backgroundVideoEventHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        VideoUtils.initializeVideoUtils(context);

        Properties properties = new AssetsPropertyReader(context).getPropertiesForFile("server.properties");
        BaseRestClient.setBaseEndpointUrl(properties.getProperty("base_url"));
        new DeviceUuidFactory(context);
        HttpHelper.setUdID(DeviceUuidFactory.getDeviceUuid().toString());

        // The DAOs use DBAdapter.getInstance() before they touch a provider, so the database is
        // opened here rather than left to the first provider. An adapter that a provider already
        // opened on this app's database file is kept.
        DBAdapter adapter = DBAdapter.getInstance();
        if (adapter == null || !adapter.db.isOpen()
                || !adapter.db.getPath().equals(getDatabasePath("quataza.db").getPath())) {
            new DBAdapter(context);
        }

        LoginUtils.setLoggedInPerson(PersonDAO.getLoggedInPerson(context.getContentResolver()));

        createNotificationChannels();

        // One handler for the process: a second one on the same buses would act on every event
        // twice.
        if (backgroundVideoEventHandler == null) {
            backgroundVideoEventHandler = new BackgroundVideoEventHandler();
            backgroundVideoEventHandler.register();
        }

        // Transfers a previous process left running are marked failed.
        VideoProgressStateManager.resetAllVideoProgress();
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        android.app.NotificationManager systemManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager posts on the channel named after the notification type.
        for (NotificationManager.NotificationType type : NotificationManager.NotificationType.values()) {
            NotificationChannel channel = new NotificationChannel(type.name(),
                    type.name().replace('_', ' ').toLowerCase(),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            systemManager.createNotificationChannel(channel);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static BackgroundVideoEventHandler getBackgroundVideoEventHandler() {
        return backgroundVideoEventHandler;
    }

    public static boolean isUserLoggedIn() {
        return LoginUtils.getLoggedInPerson() != null;
    }

    /**
     * Opens the login page in a new task, so nothing of the logged-out session stays behind it.
     */
    public static void startLoginFlow(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("QuatazaPreferences",
                Context.MODE_PRIVATE);
        // The login page is asked for a user type; a person signs up as an athlete unless a type
        // was stored before.
        if (preferences.getString("UserType", null) == null) {
            preferences.edit().putString("UserType", Person.USER_TYPE.ATHLETE.name()).apply();
        }

        Intent intent = new Intent(activity, WebLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static String getLoggedInUserAccountId() {
        return LoginUtils.getLoggedInAccountId();
    }

    public static Person getLoggedInUser() {
        return LoginUtils.getLoggedInPerson();
    }

    /**
     * Whole days since the app was first installed, 0 when that time is unknown.
     */
    public static int daysSinceInstall() {
        try {
            long firstInstallTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return (int) ((System.currentTimeMillis() - firstInstallTime) / (24L * 60 * 60 * 1000));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static float getDeviceDensity() {
        return context.getResources().getDisplayMetrics().density;
    }
}
