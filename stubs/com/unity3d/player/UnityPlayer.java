// Stand-in for the Unity engine's player (the engine is not served). It records and logs each
// message the game's C# side would receive and shows an AspectSurfaceView whose touches reach
// injectEvent, as the real player does; it renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.unity3d.player.a.AspectSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
  private static final String TAG = "Unity";

  public static Activity currentActivity;

  /** Every UnitySendMessage as {gameObject, method, argument}, in the order sent. */
  public static final List<String[]> messages = new CopyOnWriteArrayList<>();

  public final AspectSurfaceView surfaceView;
  public final List<MotionEvent> injectedEvents = new CopyOnWriteArrayList<>();

  public UnityPlayer(Context context) {
    super(context);
    surfaceView = new AspectSurfaceView(context, this);
    addView(surfaceView);
  }

  /**
   * Only records and logs the message, while Unity's call hands it to the named GameObject's
   * method in the engine.
   */
  public static void UnitySendMessage(String gameObject, String method, String argument) {
    messages.add(new String[] {gameObject, method, argument});
    Log.i(TAG, gameObject + "." + method + "(" + argument + ")");
  }

  public boolean injectEvent(MotionEvent event) {
    injectedEvents.add(MotionEvent.obtain(event));
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The engine renders at the window's aspect ratio.
    surfaceView.aspectRatio = h > 0 ? (float) w / h : 0f;
  }
}
