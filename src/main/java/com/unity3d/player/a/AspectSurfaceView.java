/*
 * A SurfaceView that, once its public aspectRatio field is set above zero, fits itself to that
 * ratio inside AT_MOST bounds and hands touch and generic motion events to the UnityPlayer. While
 * the ratio is zero, negative or NaN, it measures like a plain SurfaceView and declines all input.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

public final class AspectSurfaceView extends SurfaceView {

    public final UnityPlayer unityPlayer;
    /**
     * Starts at 0, so aspect fitting and input forwarding stay off until a caller assigns a
     * positive value.
     */
    public float aspectRatio;

    public AspectSurfaceView(Context context, UnityPlayer unityPlayer) {
        super(context);
        this.unityPlayer = unityPlayer;
    }

    // With a positive aspect ratio and AT_MOST bounds, shrink one side so the view keeps that ratio.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.aspectRatio <= 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (measuredWidth <= 0 || measuredHeight <= 0 || MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.AT_MOST || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // E.g. 1000x1000 bounds at ratio 2.0: 1.0 < 2.0, so height becomes 500. With 1000x400
        // bounds, 2.5 >= 2.0, so width becomes 800.
        if ((float) measuredWidth / measuredHeight < this.aspectRatio) {
            measuredHeight = (int) (measuredWidth / this.aspectRatio);
        } else {
            measuredWidth = (int) (measuredHeight * this.aspectRatio);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Written as a negated comparison so a NaN ratio also returns false.
        if (!(this.aspectRatio > 0.0f)) {
            return false;
        }
        return this.unityPlayer.injectEvent(event);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        if (!(this.aspectRatio > 0.0f)) {
            return false;
        }
        return this.unityPlayer.injectEvent(event);
    }
}
