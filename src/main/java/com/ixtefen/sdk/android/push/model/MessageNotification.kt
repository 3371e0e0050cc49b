package com.ixtefen.sdk.android.push.model

/**
 * A push message to show: [id] identifies its notification.
 */
class MessageNotification(val id: Int, val title: String?, val message: String?)
