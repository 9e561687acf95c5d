/*
 * Lets page JavaScript capture a region of the page: the content view is drawn into a full-page
 * bitmap, the region is scaled, clamped and cropped, then framed with a padded rounded border and
 * passed to saveBitmapToGallery. All of this runs in a post to the content view, and any exception
 * becomes a Toast rather than reaching the caller.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class ScreenshotBridge(
    private val contentView: WebView,
    private val webView: WebView,
    private val context: Context
) {
    /**
     * Arguments are in page units and are multiplied by the view's scale below, and post moves
     * drawing and Toasts onto the view's UI thread.
     */
    @JavascriptInterface
    fun capture(left: Int, top: Int, width: Int, height: Int) {
        contentView.post {
            try {
                val scale = contentView.scale
                // The height is the full scaled page height, but the width is the webView's
                // on-screen width.
                val contentH = (contentView.contentHeight * scale).toInt()
                val contentW = webView.width

                if (contentW <= 0 || contentH <= 0) {
                    Toast.makeText(context, "Failed to capture screenshot: Invalid dimensions", Toast.LENGTH_SHORT).show()
                    return@post
                }

                val bitmap = Bitmap.createBitmap(contentW, contentH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                contentView.draw(canvas)

                val x = Math.round(left * scale)
                val y = Math.round(top * scale)
                val w = Math.round(width * scale)
                val h = Math.round(height * scale)

                // Example: with scale 2, left 10 and width 100, x is 20 and w is 200; if contentW
                // is 150, safeX stays 20 and safeW shrinks to 130. A size that ends up zero or
                // negative is forced to 1, so createBitmap gets a valid size.
                val safeX = x.coerceIn(0, contentW - 1)
                val safeY = y.coerceIn(0, contentH - 1)
                var safeW = if (safeX + w > contentW) contentW - safeX else w
                var safeH = if (safeY + h > contentH) contentH - safeY else h
                if (safeW <= 0) safeW = 1
                if (safeH <= 0) safeH = 1

                val cropped = Bitmap.createBitmap(bitmap, safeX, safeY, safeW, safeH)

                // Padding, radius and stroke grow with scale, and the stroke is never under 2 px;
                // with padding 30 and a 130-wide crop, finalW is 190.
                val padding = Math.round(15f * scale)
                val radius = Math.round(8f * scale).toFloat()
                val strokeWidth = Math.max(2, Math.round(2f * scale))

                val finalW = cropped.width + padding * 2
                val finalH = cropped.height + padding * 2
                val finalBitmap = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888)
                val finalCanvas = Canvas(finalBitmap)

                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#f9f9f9")
                    style = Paint.Style.FILL
                }
                // Insetting by half the stroke keeps the whole border inside the bitmap edges.
                val rectF = RectF(
                    strokeWidth / 2f,
                    strokeWidth / 2f,
                    finalW - strokeWidth / 2f,
                    finalH - strokeWidth / 2f
                )
                finalCanvas.drawRoundRect(rectF, radius, radius, bgPaint)

                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#333333")
                    style = Paint.Style.STROKE
                    this.strokeWidth = strokeWidth.toFloat()
                }
                finalCanvas.drawRoundRect(rectF, radius, radius, borderPaint)

                finalCanvas.drawBitmap(cropped, padding.toFloat(), padding.toFloat(), null)

                // These are recycled only after cropped has been drawn into finalBitmap, which
                // keeps its own pixels.
                bitmap.recycle()
                cropped.recycle()

                val activity = context as? MainActivity
                if (activity != null) {
                    // The lambda stores finalBitmap and a timestamped filename on the activity
                    // before launching the permission request, so both are set when the result
                    // arrives.
                    saveBitmapToGallery(activity, finalBitmap) {
                        activity.pendingScreenshotBitmap = finalBitmap
                        activity.pendingFilename = "order-${System.currentTimeMillis()}.jpg"
                        activity.storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                } else {
                    saveBitmapToGallery(context, finalBitmap) {
                        Toast.makeText(context, "Storage permission needed to save screenshot on this Android version", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Screenshot error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
