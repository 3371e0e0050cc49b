/*
 * Holds an image as a resource id or as encoded bytes, for toDrawable to use.
 */
package com.ixtefen.sdk.android.model

/**
 * An image given either as a resource id (0 for none) or as encoded bytes; the bytes win when both
 * are set.
 */
class ImageResource(val imageRes: Int = 0, val imageData: ByteArray? = null) {
    /**
     * Either form makes the image valid; an empty byte array counts as set.
     */
    fun isValid(): Boolean = imageRes != 0 || imageData != null
}
