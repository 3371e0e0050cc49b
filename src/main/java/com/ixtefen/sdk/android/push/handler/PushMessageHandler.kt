/*
 * Lets code receive each push message as a MessageNotification.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.push.model.MessageNotification

/**
 * Called by the SDK's push service with each message it receives.
 */
interface PushMessageHandler {
    fun onMessageReceived(messageNotification: MessageNotification)
}
