/*
 * Saves a Bitmap as a JPEG file in the app's external files folder for later sharing.
 */
package com.jalvinor.utils.image

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {

    /** Writes the bitmap as a JPEG under that name in the app's external files folder; null on failure. */
    fun saveImageToFile(context: Context, bitmap: Bitmap, name: String): File? {
        // getExternalFilesDir gives null when external storage is not available, and then nothing
        // is written.
        val dir = context.getExternalFilesDir(null) ?: return null
        val file = File(dir, name)
        return try {
            // Quality is 100. use closes the stream even when compress throws, and a file with the
            // same name is overwritten.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file
        } catch (e: IOException) {
            null
        }
    }
}
