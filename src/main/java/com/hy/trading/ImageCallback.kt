/*
 * Implements jw.Callback by logging a warning for a null bitmap, otherwise a debug line with its
 * width x height.
 */
package com.hy.trading

import android.graphics.Bitmap
import android.util.Log

import sh.sh.sh.sh.sh.jw

class ImageCallback : jw.Callback {

    override fun onResult(bitmap: Bitmap?) {
        if (bitmap == null) {
            Log.w(TAG, "Selected image could not be decoded")
        } else {
            Log.d(TAG, "Selected image: ${bitmap.width}x${bitmap.height}")
        }
    }

    companion object {
        private const val TAG = "ImageCallback"
    }
}
