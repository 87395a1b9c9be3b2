package com.galtaro.player

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Hosts the site in a WebView and hands full-screen playback to the
 * native PlayerActivity through the "AndroidPlayer" JavaScript bridge.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        // The currently running instance, if any.
        var instance: MainActivity? = null
    }

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        web.webViewClient = object : WebViewClient() {
            // Image requests to the /api/public/stream route carry the real
            // image URL base64-encoded in "u". The image is fetched natively
            // and returned with an open CORS header so the page can use it.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                val url = req.url.toString()
                val accept = req.requestHeaders["Accept"] ?: ""
                if (req.isForMainFrame) return null
                if (!url.contains("/api/public/stream") || !accept.startsWith("image"))
                    return null
                return try {
                    val u = req.url.getQueryParameter("u") ?: return null
                    val target = String(Base64.decode(u, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                    if (!target.startsWith("http")) return null
                    val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8000; readTimeout = 10000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) StreamSitePlayer")
                    }
                    val code = conn.responseCode
                    if (code !in 200..299) { conn.disconnect(); null } else {
                        val mime = (conn.contentType ?: "image/png").substringBefore(";")
                        WebResourceResponse(mime, null, 200, "OK",
                            mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "max-age=86400"),
                            conn.inputStream)
                    }
                } catch (_: Exception) { null }
            }
        }
        web.addJavascriptInterface(Bridge(), "AndroidPlayer")
        setContentView(web)

        if (savedInstanceState == null) web.loadUrl("https://www.streamsite.example/player")
        else web.restoreState(savedInstanceState)
    }

    /** Calls window.<name>(argument) in the page, if that function exists. */
    fun nativeEvent(name: String, argument: String? = null) {
        val quotedArgument = if (argument == null) "" else JSONObject.quote(argument)
        runOnUiThread { web.evaluateJavascript("window.$name && window.$name($quotedArgument)", null) }
    }

    /** Deliver a fetch result back to the page (ends in window.__alcDirect). */
    private fun deliver(id: String, status: Int, body: String) {
        val js = "window.__alcDirect && window.__alcDirect(" +
            JSONObject.quote(id) + "," + status + "," + JSONObject.quote(body) + ")"
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    inner class Bridge {
        /**
         * Performs a GET, following up to 5 redirects by hand, and returns
         * the status and body to the page. Only http and https URLs are
         * accepted; on failure the status is 0 and the body empty.
         */
        @JavascriptInterface
        fun directGet(id: String, url: String) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                deliver(id, 0, ""); return
            }
            Thread {
                var current = url
                var status = 0
                var body = ""
                try {
                    var hops = 0
                    while (true) {
                        val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 12000
                            readTimeout = 20000
                            instanceFollowRedirects = false
                            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) StreamSitePlayer")
                            setRequestProperty("Accept", "application/json")
                        }
                        val code = conn.responseCode
                        if (code in 300..399 && hops < 5) {
                            val location = conn.getHeaderField("Location")
                            conn.disconnect()
                            if (location == null) { status = code; break }
                            current = URL(URL(current), location).toString()
                            hops++
                            continue
                        }
                        status = code
                        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                        body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                        conn.disconnect()
                        break
                    }
                } catch (e: Exception) {
                    status = 0
                    body = ""
                }
                deliver(id, status, body)
            }.start()
        }

        @JavascriptInterface
        fun appVersion(): String = "3.6"

        /** Open the native full-screen player without channel navigation. */
        @JavascriptInterface
        fun play(url: String, title: String?, live: Boolean) {
            playWithNavigation(url, title, live, "[]", "")
        }

        /** Same, plus the site's list of channels and the current channel id
         *  for Next/Previous in the native player. */
        @JavascriptInterface
        fun playWithNavigation(url: String, title: String?, live: Boolean, items: String, currentId: String) {
            runOnUiThread {
                PlayerActivity.navigation = items
                PlayerActivity.currentId = currentId
                val p = PlayerActivity.instance
                if (p != null) {
                    // Already on screen: switch streams in place.
                    p.replaceStream(url, (title ?: ""), live)
                } else {
                    startActivity(Intent(this@MainActivity, PlayerActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title ?: "")
                        .putExtra("live", live))
                }
            }
        }

        /** Refresh the channel list/current id while a video is already playing. */
        @JavascriptInterface
        fun updateNavigation(items: String, currentId: String) {
            runOnUiThread {
                PlayerActivity.navigation = items
                PlayerActivity.currentId = currentId
                PlayerActivity.instance?.refreshNavigation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The player finished on its own: tell the page.
        if (PlayerActivity.endedPending) {
            PlayerActivity.endedPending = false
            web.evaluateJavascript("window.__alcNativeEnded && window.__alcNativeEnded()", null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
