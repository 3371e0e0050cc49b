/*
 * Static pass-throughs to the Notification.Builder, NotificationChannel and
 * NotificationChannelGroup constructors and to the registerReceiver overloads that take a flags
 * argument. Each method forwards its arguments unchanged and returns the underlying result, with
 * receiver registration typed for the game's application and main activity classes.
 */
package com.zenbevio.androidnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ixtefen.game.GarenaGameApplication;
import com.ixtefen.game.GarenaGameMainActivity;

public final class NotificationApiHelper {

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup newChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * flags carries values such as Context.RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. The return
     * value is the current sticky intent matching the filter, or null.
     */
    public static Intent registerReceiver(GarenaGameApplication context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    /**
     * A null broadcastPermission requires no permission from senders, and a null scheduler
     * delivers onReceive on the main thread.
     */
    public static Intent registerReceiver(GarenaGameApplication context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    public static Intent registerReceiver(GarenaGameMainActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(GarenaGameMainActivity context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    public static void placeholder() {
    }

}
