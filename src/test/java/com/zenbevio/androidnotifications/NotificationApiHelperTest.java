/*
 * Checks NotificationApiHelper's factory and receiver methods under Robolectric by reading back
 * what the system services recorded. The first test builds a channel group, a channel in it and a
 * notification on that channel, registering each with the NotificationManager in that order. The
 * second registers one receiver through each registerReceiver overload, on both the application
 * and an activity, and checks that the exported flag survives.
 */
package com.zenbevio.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixtefen.game.GarenaGameApplication;
import com.ixtefen.game.GarenaGameMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationApiHelperTest {

  @Test
  public void buildsChannelsGroupsAndNotifications() {
    GarenaGameApplication app = (GarenaGameApplication) RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    NotificationChannelGroup group = NotificationApiHelper.newChannelGroup("g", "Group");
    manager.createNotificationChannelGroup(group);
    NotificationChannel channel =
        NotificationApiHelper.newChannel("c", "Channel", NotificationManager.IMPORTANCE_HIGH);
    // Group g was created first, and the group is set before the channel is created, so the stored
    // channel carries it.
    channel.setGroup("g");
    manager.createNotificationChannel(channel);
    // The helper's builder comes with channel c, which the posted notification is expected to
    // report.
    Notification notification = NotificationApiHelper.newBuilder(app, "c")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("t").build();
    manager.notify(1, notification);

    assertEquals("c", shadowOf(manager).getNotification(1).getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("c").getImportance());
    assertEquals("g", manager.getNotificationChannel("c").getGroup());
    assertEquals("Group", manager.getNotificationChannelGroup("g").getName());
  }

  @Test
  public void receiverFlagsPassUnchanged() {
    GarenaGameApplication app = (GarenaGameApplication) RuntimeEnvironment.getApplication();
    // An activity is created so the overloads are also called with a non-application context.
    GarenaGameMainActivity activity = Robolectric.setupActivity(GarenaGameMainActivity.class);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {}
    };
    NotificationApiHelper.registerReceiver(app, receiver, new IntentFilter("a"), Context.RECEIVER_EXPORTED);
    // The six-argument form passes null for both the broadcast permission and the scheduler.
    NotificationApiHelper.registerReceiver(app, receiver, new IntentFilter("b"), null, null, Context.RECEIVER_EXPORTED);
    NotificationApiHelper.registerReceiver(activity, receiver, new IntentFilter("c"), Context.RECEIVER_EXPORTED);
    NotificationApiHelper.registerReceiver(activity, receiver, new IntentFilter("d"), null, null, Context.RECEIVER_EXPORTED);
    // The activity's registrations show up in the application's list as well, which makes four.
    List<ShadowApplication.Wrapper> registered = shadowOf(app).getRegisteredReceivers();
    assertEquals(4, registered.size());
    for (ShadowApplication.Wrapper wrapper : registered) {
      // Only the exported bit is compared, so other bits in the flags don't affect the check.
      assertEquals(Context.RECEIVER_EXPORTED, wrapper.flags & Context.RECEIVER_EXPORTED);
    }
  }
}
