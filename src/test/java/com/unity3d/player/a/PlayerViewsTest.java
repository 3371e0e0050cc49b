/*
 * Exercises the views in com.unity3d.player.a under Robolectric: AspectSurfaceView sizing and
 * touch forwarding, InputBar layout with day and night colors, and ScreenshotView capture.
 * launch() starts GarenaGameMainActivity and takes the first child of its content view as the
 * UnityPlayer. The touch and screenshot tests use that player's surfaceView and injectedEvents,
 * while the other tests build their own views on the activity.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixtefen.game.GarenaGameMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewsTest {
  private GarenaGameMainActivity activity;
  private UnityPlayer player;

  @Before
  public void launch() {
    activity = Robolectric.setupActivity(GarenaGameMainActivity.class);
    // Assumes the activity puts the UnityPlayer first in its content view; otherwise the cast
    // fails.
    player = (UnityPlayer) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * An AT_MOST spec lets the view pick any size up to the bound, the case where the ratio is
   * expected to apply.
   */
  private static int atMost(int size) {
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
  }

  @Test
  public void surfaceKeepsAspectRatioOnlyWithinAtMostBounds() {
    AspectSurfaceView view = new AspectSurfaceView(activity, player);
    view.aspectRatio = 1.6f;
    // aspectRatio is width over height. In 1000 x 1000 the width fills and the height becomes 1000
    // / 1.6 = 625.
    view.measure(atMost(1000), atMost(1000));
    assertEquals(1000, view.getMeasuredWidth());
    assertEquals(625, view.getMeasuredHeight());
    // When the height bound is the tighter one, the height fills instead: 500 tall gives 500 × 1.6
    // = 800 wide.
    view.measure(atMost(1000), atMost(500));
    assertEquals(800, view.getMeasuredWidth());
    assertEquals(500, view.getMeasuredHeight());

    int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
    // With EXACTLY specs the ratio is not applied and the height stays at the full 1000.
    view.measure(exactly, exactly);
    assertEquals(1000, view.getMeasuredHeight());
    // A ratio of 0 turns the fitting off, so AT_MOST bounds are filled as given.
    view.aspectRatio = 0f;
    view.measure(atMost(1000), atMost(1000));
    assertEquals(1000, view.getMeasuredHeight());
  }

  @Test
  public void touchesReachThePlayerOnlyWithARatio() {
    // Cleared so the counts below include only this test's events.
    player.injectedEvents.clear();
    // A down event at (5, 5) with no meta state, reused for all four calls.
    MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
    assertTrue(player.surfaceView.aspectRatio > 0f);
    assertTrue(player.surfaceView.dispatchTouchEvent(down));
    assertTrue(player.surfaceView.dispatchGenericMotionEvent(down));
    // Each of the two dispatches passes the event to the player once.
    assertEquals(2, player.injectedEvents.size());

    player.surfaceView.aspectRatio = 0f;
    // Without a ratio, both handlers refuse the event and inject nothing.
    assertFalse(player.surfaceView.onTouchEvent(down));
    assertFalse(player.surfaceView.onGenericMotionEvent(down));
    assertEquals(2, player.injectedEvents.size());
  }

  @Test
  public void inputBarPutsTextLeftOfOkButtonWithLightColors() {
    EditText editText = new EditText(activity);
    InputBar bar = new InputBar(activity, editText);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
    // The text field's LEFT_OF rule holds the OK button's id.
    assertEquals(bar.okButton.getId(), params.getRules()[RelativeLayout.LEFT_OF]);
    assertEquals(activity.getString(android.R.string.ok), bar.okButton.getText().toString());
    assertEquals(Color.WHITE, ((ColorDrawable) bar.getBackground()).getColor());
    assertEquals(Color.BLACK, editText.getCurrentTextColor());
    // The padding is checked in raw pixels on this test's default configuration.
    assertEquals(16, bar.getPaddingLeft());

    // A one-element array lets the lambda set the flag, since Java lambdas capture only
    // effectively final locals.
    boolean[] clicked = {false};
    // The bar's listener is expected to go to the OK button: clicking the button runs it, and the
    // bar itself keeps none.
    bar.setOnClickListener(v -> clicked[0] = true);
    assertTrue(bar.okButton.performClick());
    assertTrue(clicked[0]);
    assertFalse(bar.hasOnClickListeners());
  }

  @Test
  @Config(qualifiers = "night")
  public void inputBarFollowsNightMode() {
    // Confirms the night qualifier took effect, so the color checks below test night mode rather
    // than the default.
    assertEquals(Configuration.UI_MODE_NIGHT_YES,
        activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    EditText editText = new EditText(activity);
    InputBar bar = new InputBar(activity, editText);
    assertEquals(Color.BLACK, ((ColorDrawable) bar.getBackground()).getColor());
    assertEquals(Color.WHITE, editText.getCurrentTextColor());
  }

  @Test
  public void screenshotShowsCapturedSurfaceOverBlack() {
    ScreenshotView screenshot = new ScreenshotView(activity);
    // There is no background until a capture.
    assertNull(screenshot.getBackground());
    screenshot.capture(player.surfaceView);
    // Runs whatever the capture posted to the main looper before the background is read.
    shadowOf(Looper.getMainLooper()).idle();
    LayerDrawable background = (LayerDrawable) screenshot.getBackground();
    // Layer 0 is plain black, under the captured bitmap, which is as wide as the surface.
    assertEquals(Color.BLACK, ((ColorDrawable) background.getDrawable(0)).getColor());
    assertEquals(player.surfaceView.getWidth(), screenshot.bitmap.getWidth());
  }
}
