/*
 * Copies WebView progress and titles into Compose state and hands file-chooser requests to the
 * supplied callback.
 */
package com.example

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class ShellWebChromeClient(
    private val currentProgress: androidx.compose.runtime.MutableFloatState,
    private val isLoadingFirstPage: androidx.compose.runtime.MutableState<Boolean>,
    private val pageTitle: androidx.compose.runtime.MutableState<String?>,
    private val onFileSelectionRequested: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Progress 0 to 100 maps to 0.0 to 1.0, so 45 becomes 0.45, and from 90 upward the
        // first-page loading flag is cleared.
        currentProgress.floatValue = newProgress / 100f
        if (newProgress >= 90) isLoadingFirstPage.value = false
    }
    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Titles that contain "https" or "www" are skipped, so the previous title stays in place.
        if (!title.isNullOrBlank() && !title.contains("https") && !title.contains("www")) pageTitle.value = title
    }
    /**
     * Returning true tells WebView the result will come back through filePathCallback, and
     * returning false when either argument is null lets WebView cancel the request.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        if (filePathCallback != null && fileChooserParams != null) {
            onFileSelectionRequested(filePathCallback, fileChooserParams)
            return true
        }
        return false
    }
}
