/*
 * Hosts a single full-screen WebView that loads the mobile site and decides, per navigation,
 * whether a URL stays in the WebView or goes to another app, a Custom Tab or a Play Store page.
 * onCreate configures settings and cookies, then attaches MyWebViewClient, which reads
 * canStartOverrideUrlFlag through a lambda on every navigation, and MyWebChromeClient.
 * File-chooser requests are parked on the WebCameraHelper singleton, and onActivityResult forwards
 * results back to it. WebView history is written to the saved-state bundle and reloaded from it
 * when the activity is recreated.
 */
package com.example.doing_hybrid_app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import com.example.doing_hybrid_app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * Start page; the isApp query flag is sent with every cold start but not with restored
     * sessions.
     */
    private val webUrl = "https://m.app.example/?isApp=true"
    /**
     * Compared for exact equality with a URL's host in handleUrl, so subdomains such as
     * sub.m.app.example do not match.
     */
    private val keyUrl = "m.app.example"

    private lateinit var webView: WebView
    /**
     * Read lazily through the lambda passed to MyWebViewClient, so later changes take effect
     * without rebuilding the client.
     */
    private var canStartOverrideUrlFlag = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must be assigned before any lifecycle method below runs, since webView is lateinit and
        // is used by back, save and restore handling.
        webView = findViewById(R.id.main_WebView)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.defaultTextEncodingName = "utf-8"
        settings.loadsImagesAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // HTTP subresources on HTTPS pages are blocked outright.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.forceDark = WebSettings.FORCE_DARK_OFF
        }

        // API 30 and above render with a hardware layer, older versions with a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.setBackgroundColor(android.graphics.Color.WHITE)

        // Cookies, including third-party ones for this WebView, are accepted so that login
        // sessions from other domains persist.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = MyWebViewClient(keyUrl) { canStartOverrideUrlFlag }
        webView.webChromeClient = MyWebChromeClient(this)

        // A null bundle means a fresh start and loads webUrl; otherwise the saved back/forward
        // list is restored instead of reloading.
        if (savedInstanceState == null) {
            webView.loadUrl(webUrl)
        } else {
            webView.restoreState(savedInstanceState)
        }

        // After 8000 ms on the main thread the flag is set to true, with a log entry recording the
        // change.
        Handler(Looper.getMainLooper()).postDelayed({
            canStartOverrideUrlFlag = true
            Log.i("tag", "✅ 外部攔截已啟用")
        }, 8000)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Back steps through WebView history first and only leaves the activity when there is no page
     * to return to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // File-chooser and camera results are passed on to the helper that holds the pending
        // upload callback.
        WebCameraHelper.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores WebView history next to the activity state so onCreate or onRestoreInstanceState
        // can rebuild it.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        if (uri != null && uri.scheme == "myapp" && uri.host == "callback") {
            val state = uri.getQueryParameter("state")
            Log.d("OAuth", "收到 Google 授權碼, state: $state")
        }
    }

    class MyWebChromeClient(private val activity: Activity) : WebChromeClient() {
        /**
         * Same handling as the three-argument overload below; both store a single-Uri callback,
         * while onShowFileChooser stores an array callback.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            WebCameraHelper.getInstance().mUploadMessage = uploadMsg
            WebCameraHelper.getInstance().showOptions(activity)
        }

        // Hidden framework callback used by older WebView versions
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            WebCameraHelper.getInstance().mUploadMessage = uploadMsg
            WebCameraHelper.getInstance().showOptions(activity)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            uploadMsg: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            WebCameraHelper.getInstance().mUploadCallbackAboveL = uploadMsg
            WebCameraHelper.getInstance().showOptions(activity)
            // Returning true tells WebView the app now owns the callback and will complete it.
            return true
        }
    }

    /**
     * Nested rather than inner, so it gets the host and flag only through its constructor
     * parameters.
     */
    class MyWebViewClient(
        private val keyUrl: String,
        private val canIntercept: () -> Boolean
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A missing request or URL returns false, letting WebView load normally.
            val url = request?.url?.toString() ?: return false
            return handleUrl(view, url)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) {
                return false
            }
            return handleUrl(view, url)
        }

        private fun handleUrl(view: WebView?, url: String): Boolean {
            // Without an Activity context nothing can be launched, so the URL is left to WebView.
            val activity = (view?.context as? Activity) ?: return false
            Log.d("WebView", "➡️ Navigating: $url")
            if (!canIntercept()) {
                return false
            }
            if (Uri.parse(url).host == keyUrl) {
                return false
            }

            return when {
                // 支付寶 Alipay
                url.startsWith("alipays://") || url.startsWith("alipay://") ->
                    launchExternalApp(activity, url)

                // 微信 WeChat
                url.startsWith("weixin://") ->
                    launchExternalApp(activity, url)

                // LINE Login OAuth
                url.contains("access.line.me/oauth2") ->
                    launchExternalApp(activity, url)

                // LINE App URL Scheme
                url.startsWith("line://") ->
                    launchExternalApp(activity, url, "jp.naver.line.android")

                // WhatsApp
                url.startsWith("whatsapp://") || url.contains("whatsapp") ->
                    launchExternalApp(activity, url)

                // Google OAuth（用 CustomTab 開啟）
                url.contains("accounts.google.com/o/oauth2") -> {
                    openCustomTab(activity, url)
                    true
                }

                // Google Play 商店連結
                url.startsWith("market://") ->
                    launchExternalApp(activity, url)

                // intent:// scheme
                url.startsWith("intent://") ->
                    handleIntentUrl(activity, url)

                else -> false
            }
        }

        /**
         * Every path returns true, so WebView never loads the URL itself, even when no app handles
         * it.
         */
        private fun launchExternalApp(activity: Activity, url: String, packageName: String? = null): Boolean {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (packageName != null) {
                    intent.setPackage(packageName)
                }
                activity.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                Log.w("WebView", "⚠️ 外部 App 未安裝: $url")
                if (packageName != null) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (_: ActivityNotFoundException) { }
                }
                true
            } catch (e: Exception) {
                Log.e("WebView", "❌ 開啟失敗: $url, ${e.message}")
                true
            }
        }

        private fun handleIntentUrl(activity: Activity, url: String): Boolean {
            return try {
                val parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing the explicit component and selector leaves resolution to action, data
                // and the browsable category, so only activities that accept browser launches can
                // match.
                parsedIntent.component = null
                parsedIntent.selector = null
                activity.startActivity(parsedIntent)
                true
            } catch (e: Exception) {
                Log.e("WebView", "❌ intent:// 失敗: ${e.message}")
                true
            }
        }

        private fun openCustomTab(activity: Activity, url: String) {
            try {
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(activity, Uri.parse(url))
            } catch (e: Exception) {
                Log.e("WebView", "❌ CustomTab 開啟失敗: ${e.message}")
                // If the Custom Tab cannot open, a plain ACTION_VIEW to any browser is tried, and
                // its failure is ignored.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { }
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Writes in-memory cookies to persistent storage after each page, so the session
            // survives a process kill.
            CookieManager.getInstance().flush()

            // The progress bar is looked up in the hosting activity's layout, and nothing happens
            // if it is absent.
            val activity = view?.context as? Activity
            val progressBar = activity?.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            // 在 logcat 中輸出錯誤訊息
            Log.e("WebViewError", "❌ Error ${error.errorCode}: ${error.description}")

            // ERROR_REDIRECT_LOOP (-9)：重新導向次數過多
            if (error.errorCode == WebViewClient.ERROR_REDIRECT_LOOP && request.isForMainFrame) {
                // 如果是主框架 (main frame) 發生錯誤

                // 1. 清除所有 Cookies
                val cookieManager = CookieManager.getInstance()
                // A redirect loop on the main frame is treated as bad session cookies: every
                // cookie is cleared and persisted before the start page reloads.
                cookieManager.removeAllCookies(null)
                cookieManager.flush()

                // 2. 重新載入初始頁面
                view.stopLoading()
                // Repeats the activity's webUrl literal because this nested class holds no
                // reference to it; both must change together.
                view.loadUrl("https://m.app.example/?isApp=true")
            }
        }
    }
}
