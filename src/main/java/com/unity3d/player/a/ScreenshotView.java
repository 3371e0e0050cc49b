/*
 * Shows a still copy of a SurfaceView's content. capture sizes a bitmap to the surface and starts
 * an asynchronous PixelCopy, and the completion callback on the main thread sets that bitmap,
 * layered over black, as this view's background.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

public final class ScreenshotView extends View implements PixelCopy.OnPixelCopyFinishedListener {

    public ScreenshotView(Context context) {
        super(context);
    }

    public Bitmap bitmap;

    public final void capture(SurfaceView surfaceView) {
        // Bitmap.createBitmap throws on zero width or height, so the surface must already be laid
        // out.
        bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback runs on the main looper, so setBackground happens on the UI thread.
        PixelCopy.request(surfaceView, bitmap, this, new Handler(Looper.getMainLooper()));
    }

    public final void onPixelCopyFinished(int copyResult) {
        // On any failure result the background is left unchanged.
        if (copyResult == PixelCopy.SUCCESS) {
            ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            setBackground(new LayerDrawable(new Drawable[]{backgroundDrawable, bitmapDrawable}));
        }
    }

}
