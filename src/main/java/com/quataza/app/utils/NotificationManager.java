/*
 * Posts the app's system notifications for video import, share, download and review results and
 * for incoming push messages. Each public method picks a title, text, tag and type, then hands off
 * to pushVideoPlayNotification or straight to pushNotification. pushNotification attaches a
 * CentralActivity intent, checks the user's notification preference and posts through the platform
 * NotificationManager. Most video result methods show nothing while
 * CentralActivity.isAppBackGrounded is false: import failure is dropped, and the success methods
 * show a toast instead. The review methods skip that check and always reach pushNotification.
 */
package com.quataza.app.utils;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.production.R;

public class NotificationManager {

    public static final String TAG = NotificationManager.class.getCanonicalName();

    /**
     * Holds the one shared instance, created on the first getInstance call.
     */
    private static NotificationManager notificationManager;

    NotificationManager() {

    }

    /**
     * Creates the instance lazily, so every later call returns the same object.
     */
    public static NotificationManager getInstance() {
        if (notificationManager == null) {
            notificationManager = new NotificationManager();
        }
        return notificationManager;
    }

    public void postImportFailureNotification(Context context, long videoIdDB) {

        // In the foreground an import failure is dropped silently; unlike the success methods, it
        // shows no toast.
        if (!CentralActivity.isAppBackGrounded) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notif_title_share_failure))
                .setContentText(context.getString(R.string.try_again_text));
        Intent resultIntent = new Intent(context, CentralActivity.class);
        // The long id is cast to int, which keeps its low 32 bits: id 4294967297 becomes 1.
        // Posting again with the same tag and int id replaces the earlier notification.
        pushNotification(context, builder, resultIntent, NotificationType.IMPORT_FAILURE, (int) videoIdDB, "video_import_tag");
    }

    public void postImportSuccessNotification(Context context, Bitmap bitmap, long videoIdDB) {

        String title = context.getString(R.string.notif_title_import_success);

        // In the foreground only a toast with the title appears, and the notification preference
        // is never read.
        if (!CentralActivity.isAppBackGrounded) {
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
            return;
        }

        String message = context.getString(R.string.notif_text_play_success);
        pushVideoPlayNotification(context, "video_import_tag", NotificationType.IMPORT_SUCCESS,
                bitmap, "com.quataza.import.videoId", videoIdDB, title, message);
    }

    public void postShareSuccessNotification(Context context, Bitmap bitmap, long videoIdDB, String message) {

        String title = context.getString(R.string.notif_title_share_success);

        if (!CentralActivity.isAppBackGrounded) {
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null message falls back to the default share text.
        message = message != null ? message : context.getString(R.string.notif_text_share_success);
        pushVideoPlayNotification(context, "video_share_tag", NotificationType.SHARE_SUCCESS,
                bitmap, "com.quataza.share.videoId", videoIdDB, title, message);
    }

    /**
     * Uses the message itself as title unless it contains one of two known phrases. pushMessage
     * and remoteUrl must be non-null, since contains is called on both.
     */
    public void postNewPushNotification(Context context, String pushMessage, String remoteUrl) {

        String titleMessage = pushMessage;
        if (titleMessage.contains("shared a video")) {
            titleMessage = context.getResources().getString(R.string.notif_title_push_share);
        } else if (titleMessage.contains("commented on")) {
            titleMessage = context.getResources().getString(R.string.notif_title_push_video_comment);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titleMessage)
                .setContentText(pushMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(titleMessage));
        Intent resultIntent = new Intent(context, CentralActivity.class);
        resultIntent.putExtra("com.quataza.remote.extra", remoteUrl);
        int requestCode;
        if (remoteUrl.contains("http://") || remoteUrl.contains("https://")) {
            Localytics.tagEvent("PushUrlReceived");
            // The URL's hash is both request code and notification id, so the same URL arriving
            // again replaces its earlier notification under the shared tag.
            requestCode = remoteUrl.hashCode();
            pushNotification(context, builder, resultIntent, NotificationType.INCOMING_URL_PUSH, requestCode, "incoming_push_tag");
        } else if (remoteUrl.contains("video?")) {
            Localytics.tagEvent("PushVideoReceived");
            requestCode = remoteUrl.hashCode();
            pushNotification(context, builder, resultIntent, NotificationType.INCOMING_VIDEO_PUSH, requestCode, "incoming_push_tag");
        } else if (remoteUrl.contains("comments?")) {
            Localytics.tagEvent("PushCommentReceived");
            requestCode = remoteUrl.hashCode();
            pushNotification(context, builder, resultIntent, NotificationType.INCOMING_COMMENT_PUSH, requestCode, "incoming_push_tag");
        } else {
            // Not able to act on this notification. Ignore.
        }
    }

    public void postDownloadSuccessNotification(Context context, Bitmap bitmap, long videoIdDB) {

        String title = context.getString(R.string.notif_title_download_success);

        if (!CentralActivity.isAppBackGrounded) {
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
            return;
        }
        String message = context.getString(R.string.notif_text_play_success);
        pushVideoPlayNotification(context, "video_download_tag", NotificationType.DOWNLOAD_SUCCESS,
                bitmap, "com.quataza.download.videoId", videoIdDB, title, message);
    }

    /**
     * No foreground check here, and videoId is unboxed to long, so a null id throws
     * NullPointerException.
     */
    public void postReviewSuccessNotification(Context context, Bitmap bitmap, Long videoId) {
        String title = context.getString(R.string.notif_title_review_success);
        String message = context.getString(R.string.notif_text_play_success);
        pushVideoPlayNotification(context, "video_review_tag", NotificationType.REVIEW_SUCCESS,
                bitmap, "com.quataza.review.videoId", videoId, title, message);
    }

    /**
     * Shares its tag and extra key with the success method, so a failure for the same id replaces
     * the success notification.
     */
    public void postReviewFailureNotification(Context context, Bitmap bitmap, Long videoId) {
        String title = context.getString(R.string.notif_title_review_failure);
        String message = context.getString(R.string.try_again_text);
        pushVideoPlayNotification(context, "video_review_tag", NotificationType.REVIEW_FAILURE,
                bitmap, "com.quataza.review.videoId", videoId, title, message);
    }

    /**
     * Builds the common video notification with a channel named after the type and the text as
     * expandable big text. It stores the id as a long extra under the caller's key, and uses the
     * int-cast id as request code.
     */
    private void pushVideoPlayNotification(Context context, String tag, NotificationType notificationType,
                                                  Bitmap videoFrameBitmap, String videoIdExtraKey, long videoIdDB, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationType.name())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Without a frame bitmap the notification has no large icon.
        if (videoFrameBitmap != null) {
            builder.setLargeIcon(videoFrameBitmap);
        }
        Intent resultIntent = new Intent(context, CentralActivity.class);
        resultIntent.putExtra(videoIdExtraKey, videoIdDB);
        pushNotification(context, builder, resultIntent, notificationType, (int) videoIdDB, tag);
    }

    /**
     * Shared final step for every post: it returns early when the user preference is off, and
     * otherwise wires the tap intent and posts.
     */
    private void pushNotification(Context context, NotificationCompat.Builder builder, Intent resultIntent,
                                         NotificationType notificationType, int requestCode, String tag) {

        if (!isRemoteNotificationEnabled(context)) {
            return;
        }

        // The stack builder object will contain an artificial back stack for the started Activity.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Sends the enum ordinal, so reordering or inserting NotificationType constants changes
        // the numbers placed in this extra.
        resultIntent.putExtra("com.quataza.video.action.type", notificationType.ordinal());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(CentralActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // PendingIntent matching ignores extras, so requestCode keeps intents for different ids
        // apart. FLAG_ONE_SHOT lets each fire once; targetSdk 31 and later also need IMMUTABLE.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Every post goes to the channel named after its type (the builders above without one too).
        builder.setChannelId(notificationType.name());
        builder.setContentIntent(resultPendingIntent)
                .setColor(context.getResources().getColor(R.color.theme_dark));

        // Tapping the notification also removes it.
        builder.setAutoCancel(true);

        // Gets an instance of the NotificationManager service
        android.app.NotificationManager mNotifyMgr = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The (tag, requestCode) pair identifies the notification, so posting the same pair again
        // updates it in place.
        mNotifyMgr.notify(tag, requestCode, builder.build());
    }

    /**
     * A preference that was never set counts as enabled.
     */
    private boolean isRemoteNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean areNotificationsEnabled = sharedPreferences.getBoolean("pref_key_notifications", true);
        return areNotificationsEnabled;
    }

    /**
     * The ordinals of these constants are what pushNotification puts into the intent.
     */
    public enum NotificationType {
        SHARE_SUCCESS,        // 0
        IMPORT_SUCCESS,       // 1
        IMPORT_FAILURE,       // 2
        DOWNLOAD_SUCCESS,     // 3
        REVIEW_SUCCESS,       // 4
        REVIEW_FAILURE,       // 5
        INCOMING_VIDEO_PUSH,  // 6
        INCOMING_URL_PUSH,    // 7
        INCOMING_COMMENT_PUSH // 8
    }
}
