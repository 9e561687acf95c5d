/*
 * Unregisters the stored network callback from the ConnectivityManager when the Compose effect
 * that returned this result is disposed.
 */
package com.example

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager,
    private val networkCallback: ShellNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
