/*
 * Hosts the portal in a single WebView inside a Compose screen with a top bar, pull-to-refresh, a
 * progress bar, an offline cover and a splash logo. The WebView is built once and given mutable
 * state holders for loading, refresh, history, online status, progress, title and splash. Its web
 * client and chrome client write those holders, and recomposition reads them back to enable the
 * buttons, show progress and swap the title. Deep links arrive through deepLinkUrl and are loaded,
 * then cleared. A default-network callback is registered when the screen enters composition and is
 * wrapped in the disposable that Compose runs when the screen leaves.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The portal's home page, loaded at launch and when the network comes back on a blank WebView. */
const val HOME_URL = "https://webportal.example/"

/**
 * Returns true only when the active network has the internet capability. If there is no active
 * network, or its capabilities are null, the safe call yields null and the result is false.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameKinleyAppShell(
    deepLinkUrl: MutableState<String?>,
    onFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Unit
) {
    val context = LocalContext.current
    // Seeded from a one-off check. After that, only the network callback and the web client, which
    // both receive this holder, can change it.
    val isOnline = remember { mutableStateOf(isNetworkAvailable(context)) }
    val currentProgress = remember { mutableFloatStateOf(0f) }
    // Starts true, so the splash logo shows from the first frame until a client that holds this
    // value clears it.
    val isLoadingFirstPage = remember { mutableStateOf(true) }
    val pageTitle = remember { mutableStateOf<String?>(null) }
    val isCurrentlyLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val canGoBackState = remember { mutableStateOf(false) }
    val canGoForwardState = remember { mutableStateOf(false) }

    // remember keeps one WebView for the life of this composition, so the page and its history
    // survive recompositions. The same instance is added to the SwipeRefreshLayout in the factory
    // below.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The web client gets the holders it updates as pages start, finish or fail. The
            // Compose code in this function only reads them.
            webViewClient = ShellWebViewClient(
                isCurrentlyLoading, isRefreshing, canGoBackState, canGoForwardState, isLoadingFirstPage, context, isOnline
            )
            webChromeClient = ShellWebChromeClient(currentProgress, isLoadingFirstPage, pageTitle, onFileChooser)
            // Page JavaScript reaches the bridge as window.ScreenshotBridge.
            addJavascriptInterface(ScreenshotBridge(this, this, context), "ScreenshotBridge")
            // A deep link given at launch is loaded below instead of the home page
            if (deepLinkUrl.value == null) loadUrl(HOME_URL)
        }
    }
    // Wraps the same WebView in a holder so the network callback can reach it.
    val webViewInstance = remember { mutableStateOf<WebView?>(webView) }
    // Each deep link is loaded once, then cleared so that the same link can come again
    LaunchedEffect(deepLinkUrl.value) {
        // For example, a link that arrives while the app is running changes the key and restarts
        // this effect, which loads the link. Setting the value to null then restarts the effect
        // once more, and that pass does nothing.
        deepLinkUrl.value?.let {
            webView.loadUrl(it)
            deepLinkUrl.value = null
        }
    }
    // Keyed on Unit, so the callback is registered once when the shell enters composition, not on
    // every recomposition.
    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = ShellNetworkCallback(isOnline, webViewInstance, HOME_URL, context)
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        NetworkCallbackDisposable(connectivityManager, networkCallback)
    }
    // Enabled only while the page has history. On the first page, system back falls through to the
    // activity.
    BackHandler(enabled = canGoBackState.value) { webView.goBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pageTitle.value ?: stringResource(R.string.app_name), maxLines = 1) },
                actions = {
                    IconButton(onClick = { webView.goBack() }, enabled = canGoBackState.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                    IconButton(onClick = { webView.goForward() }, enabled = canGoForwardState.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Forward")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The factory runs once, so the WebView gets its parent and the refresh listener a
            // single time. update runs on each recomposition that reads isRefreshing and pushes
            // that value to the spinner.
            AndroidView(
                factory = {
                    SwipeRefreshLayout(it).apply {
                        addView(webView)
                        setOnRefreshListener { webView.reload() }
                    }
                },
                update = { it.isRefreshing = isRefreshing.value },
                modifier = Modifier.fillMaxSize()
            )
            // Drawn over the top of the WebView only while a page loads. The progress is read
            // inside the lambda, when the bar draws.
            if (isCurrentlyLoading.value) {
                LinearProgressIndicator(
                    progress = { currentProgress.floatValue },
                    modifier = Modifier.fillMaxWidth(),
                    color = Colors.AccentGold
                )
            }
            // The opaque background hides the WebView entirely while offline.
            if (!isOnline.value) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Alignment.Center) {
                    Text("No internet connection")
                }
            }
        }
    }
    // Shown until a client clears isLoadingFirstPage. While it shows, the logo's description
    // repeats the app name.
    if (isLoadingFirstPage.value) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), Alignment.Center) {
            Image(painterResource(R.drawable.img_app_logo_1783368502578), contentDescription = stringResource(R.string.app_name))
        }
    }
}
