/*
 * show() installs a push config with the given small logo and hands one MessageNotification to
 * DefaultPushMessageHandler, as a push service would. It then reads the posted notification back
 * from the shadowed NotificationManager by the same id. The push config is static, so the
 * after-hook restores the default config for later tests. The first test checks the channel,
 * texts, icons, tap action and auto-cancel; the second checks the order in which small-icon
 * sources are tried.
 */
package com.ixtefen.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.sdk.android.model.ImageResource;
import com.ixtefen.sdk.android.push.PushDataStorage;
import com.ixtefen.sdk.android.push.handler.DefaultPushMessageHandler;
import com.ixtefen.sdk.android.push.model.MessageNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** S2: a push message, handed over as the SDK's push service does, shows as a notification. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPushMessageHandlerTest {
  @After
  public void defaultConfig() {
    PushDataStorage.setConfig(new PushDataStorage.Config());
  }

  private static Notification show(int id, ImageResource smallLogo) {
    PushDataStorage.setConfig(new PushDataStorage.Config(null, smallLogo));
    new DefaultPushMessageHandler().onMessageReceived(new MessageNotification(id, "Title " + id, "Text " + id));
    // The handler posts under the message's id, which is what makes the lookup by id work.
    return shadowOf(MSDK.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void messageIsShownOnTheDefaultChannel() {
    // A null logo selects the default small icon. The channel is created with the name
    // "Notifications" if it does not exist yet.
    Notification notification = show(7, null);
    NotificationManager manager = MSDK.getApplication().getSystemService(NotificationManager.class);
    assertEquals("com.ixtefen.sdk.CHANNEL_ID_DEFAULT", notification.getChannelId());
    assertEquals("Notifications", manager.getNotificationChannel(notification.getChannelId()).getName());
    assertEquals("Title 7", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Text 7", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    // Tapping the notification starts the main game activity.
    assertEquals(GarenaGameMainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
  }

  @Test
  public void smallIconFallsBackFromDataToResourceToDefault() {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 4x4 PNG provides real image bytes for the first case.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    int appIcon = com.velvitix.game.fireborne.R.mipmap.app_icon;

    // Image bytes win even when a resource id is also set. A resource id alone is used as is, and
    // id 0 with no bytes falls back to the system info icon.
    assertEquals(Icon.TYPE_DATA, show(1, new ImageResource(appIcon, png.toByteArray())).getSmallIcon().getType());
    assertEquals(appIcon, show(2, new ImageResource(appIcon, null)).getSmallIcon().getResId());
    assertEquals(android.R.drawable.ic_dialog_info, show(3, new ImageResource(0, null)).getSmallIcon().getResId());
  }
}
