/*
 * Handles incoming Firebase data messages: when one has an accepted sender and a CustomUrl, it
 * starts a video sync and posts a notification.
 */
package com.quataza.app.network.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quataza.app.application.QuatazaApplication
import com.quataza.app.network.VideosSyncManager
import com.quataza.app.utils.NotificationManager

class FcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        remoteMessage?.let {
            val dataParams = it.data

            dataParams?.let { data ->
                parseNotification(data)
            }
        }
    }

    private fun parseNotification(dataParams: Map<String, String?>) {
        // A message without a sender, or with a null one, is ignored.
        val sender = dataParams.get("sender") ?: return
        // Only handle notifications addressed to this app
        if("com.quataza.app.production".contains(sender, true)) {
            val alert = dataParams.get("alert")
            val customUrl = dataParams.get("CustomUrl")

            // Messages without CustomUrl are dropped even when they have an alert, while a null
            // alert is still passed on.
            customUrl?.let {
                VideosSyncManager.syncLatestVideos()
                NotificationManager.getInstance().postNewPushNotification(QuatazaApplication.getContext(), alert, it)
            }
        }
    }
}
