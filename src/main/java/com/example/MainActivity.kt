/*
 * Hosts the app's Compose shell and connects it to Android features the shell cannot reach alone.
 * Incoming intents are screened by isPortalUrl and, when accepted, written to deepLinkUrl, which
 * the shell observes. WebView file requests go through onFileChooser into fileChooserLauncher, and
 * the stored filePathCallback is answered and cleared when the picker returns. launchGoogleSignIn
 * stores a result callback and a fallback URL before launching, then the sign-in launcher either
 * invokes that callback or falls back to a browser. Screenshot saving expects
 * pendingScreenshotBitmap and pendingFilename to be set before storagePermissionLauncher is
 * launched.
 */
package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.mutableStateOf
import com.example.ui.theme.MyApplicationTheme
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

class MainActivity : ComponentActivity() {
    /**
     * The WebView's outstanding chooser request; at most one is kept, and each must receive
     * exactly one onReceiveValue call before being dropped.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Set by each launchGoogleSignIn call, so a second call before the first result arrives
     * replaces the earlier callback.
     */
    private var onGoogleSignInResult: ((idToken: String, serverAuthCode: String, email: String, name: String, googleId: String, pictureUrl: String) -> Unit)? = null

    companion object {
        /** Default Google web client ID, used when no client ID is passed to launchGoogleSignIn(). */
        const val GOOGLE_WEB_CLIENT_ID = "" 
    }

    /**
     * Compose state handed to the shell; only URLs accepted by isPortalUrl are ever written here.
     */
    private val deepLinkUrl = mutableStateOf<String?>(null)

    /**
     * Browser URL tried when sign-in fails or is cancelled; replaced on every launchGoogleSignIn
     * call.
     */
    private var googleSignInFallbackUrl: String? = null

    // Native Jetpack registration to capture callbacks for Google Sign-In
    private val googleSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                val account = task.getResult(ApiException::class.java)
                // Every missing account field becomes an empty string, so the callback always
                // receives six non-null values.
                val idToken = account?.idToken ?: ""
                val serverAuthCode = account?.serverAuthCode ?: ""
                val email = account?.email ?: ""
                val name = account?.displayName ?: ""
                val googleId = account?.id ?: ""
                val pictureUrl = account?.photoUrl?.toString() ?: ""
                
                onGoogleSignInResult?.invoke(idToken, serverAuthCode, email, name, googleId, pictureUrl)
            } catch (e: Exception) {
                // Also reached if the stored result callback itself throws, since the invocation
                // sits inside the same try.
                handleGoogleSignInFailure(e)
            }
        } else {
            // Any non-OK result code, such as the user closing the picker, is treated as a failure
            // with no exception.
            handleGoogleSignInFailure(null)
        }
    }

    private fun handleGoogleSignInFailure(e: Exception?) {
        // With no exception, a fixed default message is used.
        val errorMsg = e?.message ?: "ব্যবহারকারী বাতিল করেছেন"
        e?.printStackTrace()
        
        // Fallback order: a Custom Tab first, then any app handling ACTION_VIEW, and only if both
        // throw a toast.
        if (!googleSignInFallbackUrl.isNullOrEmpty()) {
            Toast.makeText(this, "ব্রাউজার দিয়ে লগইন করা হচ্ছে...", Toast.LENGTH_SHORT).show()
            try {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(this, Uri.parse(googleSignInFallbackUrl))
            } catch (ex: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(googleSignInFallbackUrl))
                    startActivity(intent)
                } catch (ex2: Exception) {
                    Toast.makeText(this, "Cannot open Google login link", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Without a fallback URL, the user just sees the error message.
            Toast.makeText(this, "গুগল সাইন-ইন ব্যাহত হয়েছে: $errorMsg", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Pass a non-empty clientId to override GOOGLE_WEB_CLIENT_ID; onResult receives the account's
     * token, auth code and profile fields.
     */
    fun launchGoogleSignIn(clientId: String? = null, fallbackUrl: String? = null, onResult: (idToken: String, serverAuthCode: String, email: String, name: String, googleId: String, pictureUrl: String) -> Unit) {
        onGoogleSignInResult = onResult
        googleSignInFallbackUrl = fallbackUrl
        
        val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            
        // A null or empty clientId falls back to the companion default.
        val activeClientId = if (!clientId.isNullOrEmpty()) clientId else GOOGLE_WEB_CLIENT_ID
        // When no non-empty ID is available, no ID token or server auth code is requested, so
        // those two callback values arrive empty.
        if (activeClientId.isNotEmpty()) {
            gsoBuilder.requestIdToken(activeClientId)
            gsoBuilder.requestServerAuthCode(activeClientId)
        }
        
        val gso = gsoBuilder.build()
        val client = GoogleSignIn.getClient(this, gso)
        googleSignInClient = client
        
        // Sign out first so the account picker is always shown
        client.signOut().addOnCompleteListener {
            // Runs after signOut finishes, whether it succeeded or not, so the picker opens even
            // if signing out fails.
            val signInIntent = client.signInIntent
            googleSignInLauncher.launch(signInIntent)
        }
    }

    /**
     * Filled by the caller before requesting storage permission; consumed and cleared by
     * storagePermissionLauncher.
     */
    var pendingScreenshotBitmap: Bitmap? = null

    // Receives the files picked in the WebView file chooser
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        if (callback != null) {
            // Stays null on cancel or empty data, which tells the WebView no file was chosen.
            var results: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val dataString = result.data?.dataString
                val clipData = result.data?.clipData
                // clipData wins when present; picking three files gives a three-element array,
                // while a single pick often comes only as dataString.
                if (clipData != null) {
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                } else if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            callback.onReceiveValue(results)
            // Cleared so a later result cannot answer a callback that has already been answered.
            filePathCallback = null
        }
    }

    /**
     * Paired with pendingScreenshotBitmap; an empty name blocks saving even when permission is
     * granted.
     */
    var pendingFilename: String = ""

    val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            val bitmap = pendingScreenshotBitmap
            val filename = pendingFilename
            // If either value is missing, nothing is saved and the pending values are left as they
            // are.
            if (bitmap != null && filename.isNotEmpty()) {
                saveBitmapLegacy(this, bitmap, filename)
                pendingScreenshotBitmap = null
                pendingFilename = ""
            }
        } else {
            Toast.makeText(this, "Storage permission is required to save screenshots", Toast.LENGTH_SHORT).show()
            pendingScreenshotBitmap = null
            pendingFilename = ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the WebView draw the whole document, not only its visible part
        WebView.enableSlowWholeDocumentDraw()

        super.onCreate(savedInstanceState)
        
        // Handle initial launch intent
        intent?.data?.toString()?.let { url ->
            if (isPortalUrl(url)) {
                deepLinkUrl.value = url
            }
        }
        
        // Runs after enableSlowWholeDocumentDraw so every WebView the shell creates already has
        // that setting.
        setContent {
            MyApplicationTheme(dynamicColor = false) {
                // Any earlier unanswered chooser request is answered with null before the new
                // callback replaces it.
                GameKinleyAppShell(
                    deepLinkUrl = deepLinkUrl,
                    onFileChooser = { callback, params ->
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = callback
                        try {
                            // Build the standard android file intent
                            val intent = params.createIntent()
                            fileChooserLauncher.launch(intent)
                        } catch (e: Exception) {
                            // If the intent cannot be built or launched, the WebView is answered
                            // at once so its request does not hang.
                            filePathCallback?.onReceiveValue(null)
                            filePathCallback = null
                            Toast.makeText(this@MainActivity, "Unable to open file chooser", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it rather than the launch intent.
        setIntent(intent)
        intent.data?.toString()?.let { url ->
            if (isPortalUrl(url)) {
                deepLinkUrl.value = url
            }
        }
    }

    /**
     * Accepts only http or https URLs whose host is one of two fixed domains or a subdomain of
     * them.
     */
    private fun isPortalUrl(url: String): Boolean {
        val uri = try { Uri.parse(url) } catch (e: Exception) { return false }
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        // URLs with user info or backslashes are refused, since these can make the parsed host
        // differ from what a browser would load.
        if (uri.encodedUserInfo != null || url.contains('\\')) return false
        // A trailing dot is dropped, so "Webportal.example." compares as "webportal.example".
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        // "app.webportal.example" matches through the dotted suffix, while "xwebportal.example"
        // matches neither test.
        return listOf("webportal.example", "webportal-alt.example").any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }
}
