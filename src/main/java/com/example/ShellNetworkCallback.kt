/*
 * Keeps the shared online flag and WebView in step with connectivity: when a network appears it
 * marks online and either loads initialUrl, if no page or about:blank is showing, or reloads the
 * current page.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

class ShellNetworkCallback(
    private val isOnline: androidx.compose.runtime.MutableState<Boolean>,
    private val webViewInstance: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
    private val initialUrl: String,
    private val context: Context
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        isOnline.value = true
        webViewInstance.value?.post {
            if (webViewInstance.value?.url == null || webViewInstance.value?.url == "about:blank") {
                webViewInstance.value?.loadUrl(initialUrl)
            } else {
                webViewInstance.value?.reload()
            }
        }
    }
    /**
     * The delayed recheck is posted to the main looper, so the Compose state is written on the
     * main thread.
     */
    override fun onLost(network: Network) {
        // Re-check connectivity after a short delay instead of going offline at once
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
            { isOnline.value = isNetworkAvailable(context) }, 2000
        )
    }
}
