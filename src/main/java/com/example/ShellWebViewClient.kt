/*
 * Writes page load state into Compose flags and decides where each navigation goes. Google account
 * URLs go to native sign-in or a Custom Tab, http and https pages stay in the WebView unless they
 * end in .apk, and other schemes become Intents for outside apps. Start and finish both refresh
 * back and forward availability.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent

class ShellWebViewClient(
    private val isCurrentlyLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val canGoBackState: androidx.compose.runtime.MutableState<Boolean>,
    private val canGoForwardState: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingFirstPage: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val isOnline: androidx.compose.runtime.MutableState<Boolean>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isCurrentlyLoading.value = true
        isRefreshing.value = true
        canGoBackState.value = view?.canGoBack() ?: false
        canGoForwardState.value = view?.canGoForward() ?: false
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        try {
            // Cookies are written to persistent storage after each page finishes, and any failure
            // is ignored.
            CookieManager.getInstance().flush()
        } catch (e: Exception) { }
        isCurrentlyLoading.value = false
        isRefreshing.value = false
        isLoadingFirstPage.value = false
        canGoBackState.value = view?.canGoBack() ?: false
        canGoForwardState.value = view?.canGoForward() ?: false
    }
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Subresource errors, ERROR_IO and ERROR_UNKNOWN are ignored; for other errors isOnline
        // goes false only if isNetworkAvailable also reports no network.
        if (request?.isForMainFrame == true && error?.errorCode != ERROR_IO && error?.errorCode != ERROR_UNKNOWN) {
            if (!isNetworkAvailable(context)) isOnline.value = false
        }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // When client_id and redirect_uri are both present, sign-in runs through MainActivity, and
        // the result returns by loading a callback URL with encoded tokens, profile fields and the
        // original state; photoUrl appears under three parameter names.
        if (url.contains("accounts.google.com") || url.contains("google.com/accounts")) {
            val uri = Uri.parse(url)
            val clientId = uri.getQueryParameter("client_id")
            val redirectUri = uri.getQueryParameter("redirect_uri")
            val state = uri.getQueryParameter("state") ?: ""

            if (!clientId.isNullOrEmpty() && !redirectUri.isNullOrEmpty()) {
                val activity = context as? MainActivity
                if (activity != null) {
                    Toast.makeText(context, "ফোন থেকে জিমেইল সিলেক্ট করুন...", Toast.LENGTH_SHORT).show()
                    activity.launchGoogleSignIn(clientId, url) { idToken, authCode, email, displayName, googleId, photoUrl ->
                        val callbackUrl = "https://www.shop.example/?gkglp_google=app_callback" +
                            "&id_token=${Uri.encode(idToken)}" +
                            "&code=${Uri.encode(authCode)}" +
                            "&state=${Uri.encode(state)}" +
                            "&email=${Uri.encode(email)}" +
                            "&name=${Uri.encode(displayName)}" +
                            "&google_id=${Uri.encode(googleId)}" +
                            "&avatar=${Uri.encode(photoUrl)}" +
                            "&photo=${Uri.encode(photoUrl)}" +
                            "&profile_pic=${Uri.encode(photoUrl)}"
                        view?.loadUrl(callbackUrl)
                    }
                }
                // True is returned even when the context is not MainActivity, so the WebView does
                // not navigate.
                return true
            }

            // Without those parameters the page opens in a Custom Tab, then a generic ACTION_VIEW
            // intent, and finally a Toast.
            try {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(context, Uri.parse(url))
            } catch (e: Exception) {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(browserIntent)
                } catch (e2: Exception) {
                    Toast.makeText(context, "Cannot open Google page", Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }

        // False lets the WebView load ordinary pages itself, while .apk links go to an outside
        // viewer and fall back to WebView loading if that fails.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (url.endsWith(".apk")) {
                try { val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)); view?.context?.startActivity(intent); return true }
                catch (e: Exception) { Toast.makeText(context, "No app found to open links", Toast.LENGTH_SHORT).show(); return false }
            }
            return false
        }
        try {
            val intent = if (url.startsWith("intent://")) { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) } else { Intent(Intent.ACTION_VIEW, Uri.parse(url)) }
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            val act = (view?.context as? Activity) ?: context
            // NEW_TASK is needed because the chosen context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { act.startActivity(intent) }
            catch (e: Exception) {
                // If no app takes the intent, an http or https fallback URL loads in the WebView;
                // otherwise the Toast names an app picked from substrings of the URL.
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) view?.loadUrl(fallbackUrl)
                else {
                    val appName = when { url.contains("bkash") -> "bKash"; url.contains("nagad") -> "Nagad"; url.contains("rocket") -> "Rocket"; url.contains("whatsapp") -> "WhatsApp"; else -> "associated application" }
                    Toast.makeText(context, "Please install the $appName App to complete your top-up securely.", Toast.LENGTH_LONG).show()
                }
            }
            return true
        } catch (e: Exception) { return true }
    }
}
