/*
 * Tests the shell end to end: launching, deep links, the file chooser, Google sign-in, outside
 * links, the offline cover and navigation. launch turns the shadow network on and builds a new
 * activity. The getters look up the WebView and its clients again on every use, so they follow
 * whichever activity was built last. Results are read from the shadow WebView's last loaded URL,
 * its reload and goBack counts, the activities the shadow activity recorded as started, the latest
 * toast, and ui(), which flattens the Compose semantics tree into strings. signIn polls until
 * MainActivity starts the sign-in screen.
 */
package com.example

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.net.*
import android.os.Looper
import android.os.Parcel
import android.view.*
import android.webkit.*
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.time.Duration

/** The shell's jobs through MainActivity as Robolectric starts it; the tests call the WebView's clients as a page would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters, not stored values, because launch replaces controller, sometimes several times in
     * one test.
     */
    private val activity get() = controller.get()
    private val webView get() = findView(activity.window.decorView, WebView::class.java)!!
    /**
     * Read from the shadow, which keeps the clients the app set on the WebView.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    private val loaded get() = shadowOf(webView).lastLoadedUrl
    /**
     * Its shadow lets internet() change what the app sees as the active network.
     */
    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    /**
     * The text of the shell's offline cover.
     */
    private val offline = "No internet connection"

    /**
     * Turns internet on by giving the active network capabilities that include
     * NET_CAPABILITY_INTERNET. Turns it off by giving it no capabilities, which makes
     * isNetworkAvailable return false.
     */
    private fun internet(on: Boolean) = shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        if (on) shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) else null)

    /**
     * Internet is turned on before the activity is built, so the shell starts online. A url is
     * sent as a VIEW intent, as a tapped link would be.
     */
    private fun launch(url: String? = null) {
        internet(true)
        controller = Robolectric.buildActivity(MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()
        settle()
    }

    /**
     * Advances the main looper's clock, running any delayed tasks that fall due within millis.
     */
    private fun settle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What shows: each semantics node's texts and description, its progress, and whether it is disabled. */
    private fun ui(): List<String> {
        // Walks the semantics tree depth first, each parent before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Each node becomes one string. For example, a back button with no history gives "Back
        // disabled", and a bar at 40 percent gives "progress 0.4". A node with none of these gives
        // an empty string.
        return all(findView(activity.window.decorView, RootForTest::class.java)!!.semanticsOwner.rootSemanticsNode).map {
            val c = it.config
            (c.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } + c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { p -> "progress ${p.current}" },
                    "disabled".takeIf { SemanticsProperties.Disabled in c })).joinToString(" ")
        }
    }

    /**
     * A main-frame GET with a user gesture, the shape of a tapped link.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchLoadsHomeWithClientsAndBridge() {
        launch()
        assertEquals(HOME_URL, loaded)
        assertTrue(client is ShellWebViewClient && chrome is ShellWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("ScreenshotBridge") is ScreenshotBridge)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(2, ui().count { it == "Portal" }) // the title and the splash's logo
        // Finishing the first page clears the splash, leaving only the title.
        client.onPageFinished(webView, HOME_URL)
        settle()
        assertEquals(1, ui().count { it == "Portal" })
    }

    @Test
    fun deepLinkAtLaunchOpensOnlyPortalLinks() {
        // Accepted: the portal host, and a subdomain of the alternate host written in mixed case,
        // over http, with a trailing dot.
        for (link in listOf("https://webportal.example/topup?game=7", "http://Shop.WEBPORTAL-ALT.example./x")) {
            launch(link)
            assertEquals(link, loaded)
        }
        // Each of these must fall back to the home page: another host, a host that only ends in
        // the portal name, a user part before the host, a backslash that puts the portal name
        // after an @, and a non-web scheme.
        for (link in listOf("https://other.example/", "https://xwebportal.example/", "https://user@webportal.example/",
                "https://evil.example\\@webportal.example/", "ftp://webportal.example/")) {
            launch(link)
            // The link is the assertion message, so a failure names the case that broke.
            assertEquals(link, HOME_URL, loaded)
        }
    }

    @Test
    fun deepLinkWhileRunningIsLoaded() {
        launch()
        // The second link is outside the portal, so the WebView must still show the first one
        // afterwards.
        for (link in listOf("https://pay.webportal.example/order/1", "https://elsewhere.example/")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            settle()
        }
        assertEquals("https://pay.webportal.example/order/1", loaded)
    }

    @Test
    fun fileChooserAnswersThePage() {
        launch()
        val answers = mutableListOf<List<Uri>?>()
        // Non-null at first, so the chooser opens. Setting it to null later makes createIntent
        // throw.
        var chooser: Intent? = Intent(Intent.ACTION_GET_CONTENT)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = chooser!!
        }
        val (a, b) = Uri.parse("content://files/a") to Uri.parse("content://files/b")
        val several = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // Three rounds: one file in data, two files in clipData, then a cancel, which must answer
        // null.
        for ((code, data) in listOf(RESULT_OK to Intent().setData(a), RESULT_OK to several, RESULT_CANCELED to null)) {
            assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, params))
            // Returns the result to the request the chooser started, as the system would.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        }
        chooser = null
        // With createIntent failing, the page still gets a null answer and a toast appears.
        chrome.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, params)
        assertEquals(listOf(listOf(a), listOf(a, b), null, null), answers)
        assertEquals("Unable to open file chooser", ShadowToast.getTextOfLatestToast())
    }

    /** The page goes to Google's sign-in; returns the sign-in screen's intent once MainActivity has started it. */
    private fun signIn(url: String): Intent {
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
        // The loop idles the main looper every 20 ms until an activity for result is started or 10
        // s pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun googleSignInAnswersThePortal() {
        launch()
        // The host in redirect_uri decides which site gets the callback page, and state must be
        // passed back unchanged.
        val login = "https://accounts.google.com/o/oauth2/auth?client_id=web-1&redirect_uri=https%3A%2F%2Fwww.shop.example%2Fcb&state=s1"
        val parcel = Parcel.obtain()
        // Writes the account's parcel fields by number, then reads the parcel back through CREATOR
        // to get a GoogleSignInAccount.
        val header = SafeParcelWriter.beginObjectHeader(parcel)
        SafeParcelWriter.writeInt(parcel, 1, 3)
        listOf(2 to "g-42", 3 to "token+1", 4 to "ann@mail.example", 5 to "Ann Bee", 9 to "obfuscated")
            .forEach { (field, value) -> SafeParcelWriter.writeString(parcel, field, value, false) }
        SafeParcelWriter.writeTypedList(parcel, 10, listOf<Scope>(), false)
        SafeParcelWriter.finishObjectHeader(parcel, header)
        parcel.setDataPosition(0)
        val account = GoogleSignInAccount.CREATOR.createFromParcel(parcel)
        shadowOf(activity).receiveResult(signIn(login), RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // The expected callback is the root of the redirect host, with the token, email, name and
        // id percent-encoded (+ as %2B, @ as %40, space as %20) and empty values for the fields
        // the account lacks.
        assertEquals("https://www.shop.example/?gkglp_google=app_callback&id_token=token%2B1&code=&state=s1" +
            "&email=ann%40mail.example&name=Ann%20Bee&google_id=g-42&avatar=&photo=&profile_pic=", loaded)

        // A cancelled sign-in falls back to opening the same login address in a Custom Tab.
        shadowOf(activity).receiveResult(signIn(login), RESULT_CANCELED, null)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(login, tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun otherGooglePagesOpenInCustomTab() {
        launch()
        // A Google address outside the OAuth auth path goes straight to a Custom Tab.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://accounts.google.com/ServiceLogin")))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("https://accounts.google.com/ServiceLogin", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun outsideLinksLeaveTheWebView() {
        launch()
        // false lets the WebView load portal pages itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webportal.example/cart")))
        // Other web addresses leave the WebView as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cdn.example/app.apk")))
        val apk = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://cdn.example/app.apk", apk.action to apk.dataString)

        // From here on, starting an activity that nothing handles fails, so intent: links have to
        // use their fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app handles what follows
        assertTrue(client.shouldOverrideUrlLoading(webView, request(
            "intent://pay/#Intent;scheme=wallet;package=com.wallet.example;S.browser_fallback_url=https%3A%2F%2Fwebportal.example%2Fpay;end")))
        // The fallback address from the intent's extras is loaded in the WebView.
        assertEquals("https://webportal.example/pay", loaded)
        assertTrue(client.shouldOverrideUrlLoading(webView, request(
            "intent://pay/#Intent;scheme=wallet;S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2Fpay.html;end")))
        assertEquals("https://webportal.example/pay", loaded) // only web addresses are followed
        // An unhandled payment-app scheme shows a toast asking the user to install that app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("bkash:pay?amount=100")))
        assertEquals("Please install the bKash App to complete your top-up securely.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineScreenFollowsTheNetwork() {
        launch()
        client.onPageFinished(webView, HOME_URL)
        val network = connectivity.activeNetwork!!
        // The shell's own callback, picked out from any others that are registered.
        val callback = shadowOf(connectivity).networkCallbacks.single { it is ShellNetworkCallback }
        internet(false)
        // Losing the network does not raise the cover at once.
        callback.onLost(network)
        settle(1000)
        assertFalse(offline in ui()) // re-checked only after 2 s
        // At 2.5 s in total the delayed check has run and seen no internet.
        settle(1500)
        assertTrue(offline in ui())

        internet(true)
        settle()
        val reloads = shadowOf(webView).reloadInvocations
        // A page had finished earlier, so coming back reloads it and removes the cover.
        callback.onAvailable(network)
        settle()
        assertFalse(offline in ui())
        assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)

        internet(false)
        // A host-lookup error while offline raises the cover without waiting for a network
        // callback.
        client.onReceivedError(webView, request(HOME_URL), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        settle()
        assertTrue(offline in ui())
    }

    @Test
    fun navigationFollowsThePage() {
        launch()
        // Started but not finished: the bar shows 40 percent and the new title, and there is no
        // history yet.
        client.onPageStarted(webView, HOME_URL, null)
        chrome.onProgressChanged(webView, 40)
        chrome.onReceivedTitle(webView, "Top-up")
        settle()
        assertTrue(ui().containsAll(listOf("progress 0.4", "Top-up", "Back disabled", "Forward disabled")))

        // Once history exists, finishing the page enables Back and hides the bar.
        shadowOf(webView).setCanGoBack(true)
        client.onPageFinished(webView, HOME_URL)
        settle()
        assertTrue(ui().containsAll(listOf("Back", "Forward disabled")) && ui().none { it.startsWith("progress") })
        // System back reaches the shell's BackHandler, which calls goBack.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        val swipe = findView(activity.window.decorView, SwipeRefreshLayout::class.java)!!
        // The listener field is private, so reflection pulls it out to trigger a pull-to-refresh.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // After the pull, the next page start must leave the spinner showing.
        client.onPageStarted(webView, HOME_URL, null)
        settle()
        assertTrue(swipe.isRefreshing)
    }
}

/**
 * Searches the view tree depth first and returns the first view that is an instance of type, the
 * root included, or null if there is none.
 */
fun <T> findView(view: View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
    else -> null
}
