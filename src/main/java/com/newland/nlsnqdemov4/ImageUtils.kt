package com.newland.nlsnqdemov4

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtils {

    private const val MAX_SIDE = 512

    /**
     * Scales the bitmap so that its longer side is at most 512 px (smaller ones keep their size)
     * and compresses it to JPEG bytes for the database and AsyncImage.
     */
    fun processImage(bitmap: Bitmap): ByteArray {
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else bitmap
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }
}
