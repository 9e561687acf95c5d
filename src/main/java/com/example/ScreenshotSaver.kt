/*
 * Writes a bitmap into the device gallery as a quality-100 JPEG named order- followed by the
 * current milliseconds, and reports the result in a toast. From Android 10 on, it inserts a
 * MediaStore row and streams the image into it. On older versions it checks the storage
 * permission, then either writes a file into the public Pictures folder or hands control back
 * through the callback. Exceptions raised while writing are caught and shown as a failure toast.
 */
package com.example

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/**
 * Saves the picture as a JPEG in the gallery. Before Android 10 this needs WRITE_EXTERNAL_STORAGE:
 * without it [onPermissionNeeded] is called and nothing is saved.
 */
fun saveBitmapToGallery(context: Context, bitmap: Bitmap, onPermissionNeeded: () -> Unit) {
    // The name is built before the branch, so both save paths use the same pattern.
    val filename = "order-${System.currentTimeMillis()}.jpg"
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveBitmapLegacy(context, bitmap, filename)
        } else {
            onPermissionNeeded()
        }
        // Returns here on every older version, whether or not anything was saved, so the
        // MediaStore code below runs only on Android 10 and later.
        return
    }
    try {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH puts the file under Pictures in shared storage.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("the gallery refused the picture")
        val stream = resolver.openOutputStream(uri) ?: throw IOException("the gallery gave no stream")
        // use closes the stream even if compress throws.
        stream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        Toast.makeText(context, "Screenshot saved to gallery", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to save screenshot: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/** Writes the JPEG as [filename] in the public Pictures folder and tells the media scanner. */
@Suppress("DEPRECATION")
fun saveBitmapLegacy(context: Context, bitmap: Bitmap, filename: String) {
    try {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The mkdirs result is not checked. If the folder is missing, the write below throws and
        // the catch reports it.
        dir.mkdirs()
        val file = File(dir, filename)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The scan makes the gallery list the new file without waiting for a later media scan.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        Toast.makeText(context, "Screenshot saved to gallery", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to save screenshot: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
