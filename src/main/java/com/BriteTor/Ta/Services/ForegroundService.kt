/*
 * Runs a foreground service that keeps one ongoing notification in a channel it creates itself,
 * and tapping that notification opens MainActivity. onCreate creates the channel and then promotes
 * the service with the ongoing notification. A later start with the show-message action swaps that
 * notification for one titled with the supplied message, under the same id. Clients in the same
 * process bind to reach the instance through the binder. Task removal or destruction removes the
 * notification and stops the service.
 */
package com.BriteTor.Ta.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.BriteTor.Ta.Extensions.getNotificationManager
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.R
import com.BriteTor.Ta.Services.NotificationObjects.CHANNEL_ID
import com.BriteTor.Ta.Services.NotificationObjects.EXTRA_MESSAGE
import com.BriteTor.Ta.Services.NotificationObjects.NOTIFICATION_ACTION_SHOW_MSG
import com.BriteTor.Ta.Services.NotificationObjects.ON_GOING_KEY

class ForegroundService : Service() {

    /**
     * getService hands back the enclosing service instance, so a bound client in the same process
     * calls its public methods directly.
     */
    inner class ForegroundServiceBinder : Binder() {
        fun getService(): ForegroundService = this@ForegroundService
    }


    private val foregroundServiceBinder = ForegroundServiceBinder()

    override fun onBind(intent: Intent?): IBinder {
        return foregroundServiceBinder
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground, because the notification it posts names
        // CHANNEL_ID.
        createChannel(this@ForegroundService)
        // Up to API 33 the two-argument startForeground is used. Newer versions also pass the
        // media-playback and microphone foreground types.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            startForeground(
                ON_GOING_KEY.toInt(),
                showOnGoingNotification(this@ForegroundService)
            )
        } else {
            startForeground(
                ON_GOING_KEY.toInt(),
                showOnGoingNotification(this@ForegroundService),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what the system delivers when it restarts the service after killing it;
        // that path returns START_STICKY_COMPATIBILITY.
        return if (intent != null) {
            // A missing bundle or extra gives an empty title rather than null.
            val message = intent.extras?.getString(EXTRA_MESSAGE) ?: ""
            // Only NOTIFICATION_ACTION_SHOW_MSG returns START_STICKY; any other action returns
            // START_NOT_STICKY without changing the notification.
            when (intent.action) {
                NOTIFICATION_ACTION_SHOW_MSG -> {
                    // Reusing ON_GOING_KEY replaces the ongoing notification in place instead of
                    // adding a second one.
                    startForeground(
                        ON_GOING_KEY.toInt(),
                        showDisconnectedNotification(this, message)
                    )
                    START_STICKY
                }
                else -> START_NOT_STICKY
            }
        } else {
            START_STICKY_COMPATIBILITY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // STOP_FOREGROUND_REMOVE also dismisses the notification, not only the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        application.onTerminate()
    }

    /**
     * Low importance keeps the channel quiet, and private lockscreen visibility hides the content
     * on a secure lock screen. Creating a channel whose id already exists keeps the settings the
     * user has changed.
     */
    private fun createChannel(context: Context){
        // create notification channel first
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.ids_app_title),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.enableVibration(false)
        getNotificationManager(this@ForegroundService).createNotificationChannel(channel)
    }

    fun showOnGoingNotification(context: Context): Notification {
        val title = context.getString(R.string.ids_background_alert_0001)
        // Request code 1 with an identical intent makes both builders resolve to the same
        // PendingIntent. FLAG_IMMUTABLE keeps the intent from being altered when it is sent.
        val notificationIntent = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(
            context,
            CHANNEL_ID
        )
            .setSmallIcon(R.drawable.anim_background_notification)
            .setContentTitle(title)
            .setContentText(Main.getInstance().sessionInfo.sessionName)
            .setContentIntent(notificationIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Same layout as the ongoing notification but titled with title. context must be non-null,
     * because the builder asserts it with !!.
     */
    fun showDisconnectedNotification(context: Context?, title: String?): Notification {
        val notificationIntent = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(
            context!!,
            CHANNEL_ID
        )
            .setSmallIcon(R.drawable.anim_background_notification)
            .setContentTitle(title)
            .setContentText(Main.getInstance().sessionInfo.sessionName)
            .setContentIntent(notificationIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()
    }

    /**
     * Removes whatever notification is posted under ON_GOING_KEY, whichever of the two builders
     * produced it.
     */
    fun cancelNotification(context: Context) {
        getNotificationManager(this@ForegroundService).cancel(ON_GOING_KEY.toInt())
    }

}
