/*
 * Turns an ImageResource into a drawable by decoding its bytes first and falling back to its
 * resource id, and draws any drawable into a bitmap of a chosen size with the AndroidX helper.
 */
package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.ImageResource
import androidx.core.graphics.drawable.toBitmap as toBitmapCompat

/**
 * The image's bytes decoded, else its resource; null when neither gives a drawable.
 */
fun ImageResource.toDrawable(): Drawable? {
    val resources = MSDK.application.resources
    // A failed decode gives null, so bytes that cannot be decoded fall through to the resource id,
    // just as absent bytes do.
    return imageData?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?.let { BitmapDrawable(resources, it) }
        ?: imageRes.takeIf { it != 0 }?.let { ContextCompat.getDrawable(MSDK.application, it) }
}

/**
 * Draws this drawable into a new [width] x [height] bitmap.
 */
fun Drawable.toBitmap(width: Int, height: Int): Bitmap = toBitmapCompat(width, height)
