/*
 * Turns a push message into a system notification on one fixed channel. onMessageReceived makes
 * sure the channel exists, builds a notification whose large and small icons come from
 * PushDataStorage.config with fallbacks to the app icon and a platform info icon, sets the title
 * and text, and posts it under the message's ID. Tapping it opens the app's launch activity and
 * removes the notification. The class is open and its channel, builder and notify steps are
 * protected, so a subclass can call them.
 */
package com.ixtefen.sdk.android.push.handler

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getNotificationManager
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toDrawable
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.model.ImageResource
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.push.PushDataStorage
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.utils.ResourceUtils
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A default implementation for showing the notification.
 * The channel ID is "com.ixtefen.sdk.CHANNEL_ID_DEFAULT"
 */

open class DefaultPushMessageHandler : PushMessageHandler {

    companion object {
        private const val CHANNEL_ID = "com.ixtefen.sdk.CHANNEL_ID_DEFAULT"
        /**
         * A string resource name, looked up at runtime to get the channel's display name.
         */
        private const val CHANNEL_NAME = "com_ixtefen_sdk_default_notification_channel_name"
    }

    private val context: Application = MSDK.application

    /**
     * Used when the config has no small logo or none of its forms can be used.
     */
    private val defaultSmallIconId = android.R.drawable.ic_dialog_info

    override fun onMessageReceived(messageNotification: MessageNotification) {
        createNotificationChannel()
        val builder = createNotificationBuilder()
        builder.setContentTitle(messageNotification.title)
        builder.setContentText(messageNotification.message)
        val notification = builder.build()
        // Posting with an ID already shown replaces that notification instead of adding another.
        notify(messageNotification.id, notification)
    }


    private fun getLargeLogo(): Bitmap? {
        val largeLogo = PushDataStorage.config.largeLogo

        // A missing or invalid configured logo falls back to the app icon.
        val logo: Drawable? = if (largeLogo != null && largeLogo.isValid()) {
            largeLogo.toDrawable()
        } else {
            PackageManagerUtils.getAppIcon()
        }

        return logo?.let {
            // Each side is at least 32 dp; at density 2.0 that is 64 px, so a 48×48 drawable
            // becomes a 64×64 bitmap while a 128×128 one keeps its size, and a drawable with no
            // intrinsic size (-1) also gets 64×64.
            val minSidePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                MSDK.application.resources.displayMetrics
            ).roundToInt()

            val width = max(it.intrinsicWidth, minSidePx)
            val height = max(it.intrinsicHeight, minSidePx)

            it.toBitmap(width, height)
        }
    }

    private fun setSmallLogo(builder: NotificationCompat.Builder) {
        val smallLogo = PushDataStorage.config.smallLogo
        if (smallLogo == null) {
            builder.setSmallIcon(defaultSmallIconId)
            return
        }

        // On Android 6 and above an IconCompat (from bytes or resource) is tried first; if it
        // comes back null, the plain resource ID is tried next.
        if (BuildEnv.Version.isAndroid6orAbove()) {
            getIconCompat(smallLogo)?.run {
                builder.setSmallIcon(this)
                return
            }
        }

        // Check image res
        smallLogo.imageRes.takeIf { it != 0 }?.run {
            builder.setSmallIcon(this)
            return
        }
        // Fallback to default res
        builder.setSmallIcon(defaultSmallIconId)
    }

    private fun getIconCompat(imageResource: ImageResource): IconCompat? = with(imageResource) {
        try {
            // A resource ID of 0 means none is set.
            val resIcon = if (imageRes != 0) {
                IconCompat.createWithResource(context, imageRes)
            } else null

            // Image bytes win over the resource when both are set; any exception makes the whole
            // result null so the caller falls back.
            if (imageData != null) {
                IconCompat.createWithData(
                    imageData,
                    0,
                    imageData.size
                )
            } else {
                resIcon
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun getNotificationIntent(): PendingIntent? {
        // Null when the package has no launcher activity, in which case setContentIntent receives
        // null.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.run {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            toMutable(PendingIntentFlag.UPDATE_CURRENT).let { flag ->
                val pendingIntent = PendingIntent.getActivity(
                    context, 0,
                    this, flag
                )
                // Cancelling the matching PendingIntent (same request code 0 and intent) and
                // requesting it again yields a new one, and notifications still holding the
                // cancelled one can no longer fire it.
                pendingIntent.cancel()
                return PendingIntent.getActivity(context, 0, this, flag)
            }
        }
        return null
    }

    /**
     * Creates the default notification channel on Android Oreo or above
     */
    protected fun createNotificationChannel() {
        // Channels exist only from Android 8; creating one with an existing ID does not add a
        // second channel.
        if (BuildEnv.Version.isAndroid8orAbove()) {
            val channelName =
                ResourceUtils.getStringResourceValue(CHANNEL_NAME, context.packageName)
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            getNotificationManager(context)?.createNotificationChannel(channel)
        }
    }

    protected fun createNotificationBuilder(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setAutoCancel(true) // Cancel on tapped

        // Sound, vibration and lights defaults apply before Android 8; from then on the channel's
        // settings govern.
        builder.setDefaults(Notification.DEFAULT_ALL)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT

        getLargeLogo()?.let {
            builder.setLargeIcon(it)
        }

        setSmallLogo(builder)

        builder.setContentIntent(getNotificationIntent())
        return builder
    }

    protected fun notify(notificationId: Int, notification: Notification) {
        // Nothing is posted if no notification manager is returned.
        getNotificationManager(context)?.notify(notificationId, notification)
    }
}
