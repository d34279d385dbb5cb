/*
 * Robolectric tests that drive MainActivity through its WebView shadow: each test builds a fresh
 * activity from the launch intent, calls the WebViewClient and WebChromeClient directly, then
 * checks what the activity loads, starts or logs. open() imitates a link click; its true result
 * means the activity took the URL rather than letting the WebView load it. started() pops the next
 * intent the activity started, so each call consumes one and returns null once none are left.
 */
package com.example.doing_hybrid_app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.*
import android.widget.ProgressBar
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val start = "https://m.app.example/?isApp=true"
    private val item = "https://m.app.example/item/1"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs create, start and resume, so the start page is already requested when a test
     * body begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    private val activity = controller.get()
    /**
     * A getter rather than a val, because recreation replaces the activity and its WebView.
     */
    private val web get() = controller.get().findViewById<WebView>(R.id.main_WebView)
    private val client get() = shadowOf(web).webViewClient
    private val progress get() = activity.findViewById<ProgressBar>(R.id.progressBar).visibility

    @Suppress("DEPRECATION")
    private fun open(url: String) = client.shouldOverrideUrlLoading(web, url)
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun launchLoadsStartPageWithProgressBar() {
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertEquals(View.VISIBLE, progress)
        // Finishing the page is what hides the progress bar.
        client.onPageFinished(web, start)
        assertEquals(View.GONE, progress)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // With two entries the first back press can go back; after it only one remains, so the
        // second press finishes the activity.
        shadowOf(web).pushEntryToHistory(start)
        shadowOf(web).pushEntryToHistory(item)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun outsideLinksOpenTheirAppsAndWebLinksStay() {
        // False means the WebView keeps loading ordinary https pages itself.
        assertFalse(open(item) || open("https://news.example.org/"))
        // Each of these is handed unchanged to an ACTION_VIEW intent, including an https login
        // host and a scheme URL carrying a return parameter.
        for (url in listOf("alipays://a", "alipay://a", "weixin://a", "whatsapp://a", "market://a", "https://access.line.me/oauth2/x", "alipays://a?return_url=https://m.app.example/")) {
            assertTrue(open(url))
            assertEquals(Intent.ACTION_VIEW to url, started().let { it.action to it.dataString })
        }
        assertTrue(open("line://msg"))
        assertEquals("jp.naver.line.android", started().`package`)
        val url = "https://accounts.google.com/o/oauth2/auth"
        assertTrue(open(url))
        // The session extra shows the URL opened in a Custom Tab.
        assertTrue(started().let { it.dataString == url && it.hasExtra(CustomTabsIntent.EXTRA_SESSION) })
    }

    @Test
    fun missingAppKeepsAppUpAndMissingLineOpensItsStorePage() {
        // Makes startActivity throw ActivityNotFoundException when nothing resolves, imitating
        // uninstalled apps.
        shadowOf(app).checkActivities(true)
        assertTrue(open("weixin://a"))
        assertTrue(open("line://msg"))
        // Both links still returned true, so a missing app never sends the scheme URL into the
        // WebView.
        assertNull(started())
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        assertTrue(open("line://msg"))
        assertEquals(store.data, started().data)
    }

    @Test
    fun intentLinksStartBrowsableIntentsAndMalformedOnesAreLogged() {
        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.s/.A;SEL;action=x;end"))
        val intent = started()
        assertEquals("zxing://scan/", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component ?: intent.selector)
        // A URI that fails to parse still counts as handled: nothing starts and the failure is
        // logged.
        assertTrue(open("intent://x#Intent;bogus;end"))
        assertNull(started())
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg.startsWith("❌ intent://") })
    }

    @Test
    fun oauthCallbackReachesRunningActivity() {
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://callback?state=s42"))
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://other?state=s1"))
        // The manifest filter must match the callback host only.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(callback, 0)!!.activityInfo.name)
        assertNull(app.packageManager.resolveActivity(other, 0))
        // Both intents arrive at the running activity, but only the callback one is logged, with
        // its state value.
        controller.newIntent(other).newIntent(callback)
        assertEquals(listOf("收到 Google 授權碼, state: s42"), ShadowLog.getLogsForTag("OAuth").map { it.msg })
    }

    @Test
    fun recreationRestoresPageWithoutReloadingStart() {
        shadowOf(web).pushEntryToHistory(item)
        // lastLoadedUrl being the item shows the saved WebView state was restored instead of
        // loading the start page again.
        controller.recreate()
        assertEquals(item, web.url)
        assertEquals(item, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun redirectLoopClearsCookiesAndReloadsStartButSubresourceErrorIsOnlyLogged() {
        val cookies = CookieManager.getInstance()
        val loop = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_REDIRECT_LOOP
            override fun getDescription() = "loop"
        }
        // A dynamic proxy implements WebResourceRequest: getUrl answers the start URL,
        // isForMainFrame answers main, and any other method answers false.
        fun request(main: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(start) else m.name == "isForMainFrame" && main
        } as WebResourceRequest
        cookies.setCookie(start, "sid=1")
        web.loadUrl(item)
        // A subresource loop error leaves cookies and the current page untouched.
        client.onReceivedError(web, request(false), loop)
        assertEquals("sid=1" to item, cookies.getCookie(start) to shadowOf(web).lastLoadedUrl)
        // Only a main-frame loop clears cookies and reloads the start page.
        client.onReceivedError(web, request(true), loop)
        assertEquals(null to start, cookies.getCookie(start) to shadowOf(web).lastLoadedUrl)
    }

    // Opens the page's file chooser, picks an option and answers the started app; returns what the page got and the started intent.
    private fun upload(option: Int, result: Int, old: Boolean = false): Pair<Any?, Intent> {
        // The "none" value tells a callback that never ran apart from one given null.
        var got: Any? = "none"
        val chrome = shadowOf(web).webChromeClient as MainActivity.MyWebChromeClient
        // old uses the single-Uri openFileChooser path; the array path is turned into a list so
        // assertEquals compares contents.
        if (old) chrome.openFileChooser(ValueCallback { got = it }, "image/*", "") else chrome.onShowFileChooser(web, { got = it?.toList() }, null)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        // The result always carries a content URI, so the camera test shows the photo URI is used
        // instead.
        shadowOf(activity).receiveResult(sent, result, Intent().setData(Uri.parse("content://media/7")))
        return got to sent
    }

    @Test
    fun galleryPickReachesPage() {
        assertEquals(listOf(Uri.parse("content://media/7")), upload(1, Activity.RESULT_OK).first)
    }

    @Test
    fun photoUriReachesPage() {
        val (got, sent) = upload(0, Activity.RESULT_OK, old = true)
        val photo = sent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The authority is the package name plus ".fileprovider".
        assertEquals("com.example.doing_hybrid_app.fileprovider", photo.authority)
        assertEquals(photo, got)
    }

    @Test
    fun cancelGivesNull() {
        assertNull(upload(1, Activity.RESULT_CANCELED).first)
        var got: Any? = "none"
        shadowOf(web).webChromeClient.onShowFileChooser(web, { got = it }, null)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // Dialog cancellation is delivered through a posted message, so the looper must run before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(got)
    }
}
