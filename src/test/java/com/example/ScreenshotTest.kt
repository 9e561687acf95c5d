/*
 * Tests screenshot capture and saving through a real MainActivity under Robolectric.
 * RenderedWebView replaces the WebView shadow so that the page has a content height and a scale
 * and the view gets a real frame. That lets the bridge's capture produce a bitmap of known size.
 * One test calls capture and decodes the JPEG that the content resolver received. The other feeds
 * the storage permission launcher a denial and then a grant, and checks what lands in Pictures.
 */
package com.example

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.*
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Stands in for the renderer: the WebView takes the frame its parent gives it and shows a page 400 high at scale 1.5. */
@Implements(WebView::class)
class RenderedWebView : ShadowWebView() {
    /**
     * The shadowed WebView itself, injected by Robolectric so that setFrame can write its fields.
     */
    @RealObject lateinit var real: WebView
    /**
     * Content height in page pixels. The test sets it to 0 to reach the invalid-dimensions path.
     */
    var pageHeight = 400

    @Implementation protected fun getContentHeight() = pageHeight
    @Implementation protected fun getScale() = 1.5f
    /**
     * Writes the view's position fields directly through reflection, so that the WebView's width
     * and height become real numbers. Returning true reports that the frame changed.
     */
    @Implementation protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        listOf("mLeft" to left, "mTop" to top, "mRight" to right, "mBottom" to bottom).forEach { ReflectionHelpers.setField(real, it.first, it.second) }
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RenderedWebView::class])
class ScreenshotTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = findView(activity.window.decorView, WebView::class.java)!!
    /**
     * The object a page script would call, taken from the shadow's record of added JavaScript
     * interfaces.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("ScreenshotBridge") as ScreenshotBridge

    /**
     * Runs main-looper work that falls due within the next 100 ms.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun captureIsFramedAndSavedInTheGallery() {
        settle()
        val resolver = shadowOf(activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        // The test relies on the first insert being given id 1. Registering that URI in advance
        // captures the bytes the saver writes.
        resolver.registerOutputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1), jpeg)
        bridge.capture(10, 20, 100, 50)
        settle()
        val insert = resolver.insertStatements.single()
        assertEquals(Media.EXTERNAL_CONTENT_URI, insert.uri)
        val values = insert.contentValues
        assertEquals(listOf(true, "image/jpeg", Environment.DIRECTORY_PICTURES), listOf(
            values.getAsString(Media.DISPLAY_NAME).matches(Regex("order-\\d+\\.jpg")), values.getAsString(Media.MIME_TYPE), values.getAsString(Media.RELATIVE_PATH)))
        // 100 x 50 page pixels at scale 1.5, in a frame of round(15 * 1.5) = 23 on each side
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        // 150 x 75 is the 100 x 50 page area at scale 1.5. Adding 46 puts 23 pixels on each side.
        assertEquals(150 + 46 to 75 + 46, saved.width to saved.height)

        (shadowOf(webView) as RenderedWebView).pageHeight = 0
        // With zero content height the capture has to fail before saving. The insert count staying
        // at 1 confirms that nothing reached the gallery.
        bridge.capture(0, 0, 10, 10)
        settle()
        assertEquals("Failed to capture screenshot: Invalid dimensions", ShadowToast.getTextOfLatestToast())
        assertEquals(1, resolver.insertStatements.size)
    }

    @Test
    fun storagePermissionResultSavesOrDropsThePendingPicture() {
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        // Denied first, then granted. Each pass has its own filename, so the final folder listing
        // shows which attempt wrote a file.
        for ((granted, filename) in listOf(false to "order-1.jpg", true to "order-2.jpg")) {
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.pendingScreenshotBitmap = picture
            activity.pendingFilename = filename
            // When the permission is not granted, the launch leaves a pending request. The test
            // answers it below as a denial through onRequestPermissionsResult.
            activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (!granted) {
                val asked = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
                assertEquals("Storage permission is required to save screenshots", ShadowToast.getTextOfLatestToast())
            }
            settle()
            // Both outcomes must clear the pending picture and name.
            assertNull(activity.pendingScreenshotBitmap)
            assertEquals("", activity.pendingFilename)
        }
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "order-2.jpg")
        assertEquals(30 to 20, BitmapFactory.decodeFile(file.path).let { it.width to it.height })
        // Only order-2.jpg exists, so the denied attempt wrote nothing.
        assertEquals(listOf("order-2.jpg"), file.parentFile!!.list()!!.toList())
    }
}
