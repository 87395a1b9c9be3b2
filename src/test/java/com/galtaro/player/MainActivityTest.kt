/*
 * Drives MainActivity under Robolectric against the local test server from Site. It checks the
 * WebView's settings and first load, history restored across recreation, and back handling. It
 * also checks native relaying of page images and the AndroidPlayer bridge's fetches, whose results
 * come back as a script call. Bridge results arrive asynchronously, so tests poll with
 * Site.idleUntil until the last evaluated script has the expected shape. The ended-notice test
 * shares PlayerActivity.endedPending, a static flag, with the player tests.
 */
package com.galtaro.player

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://www.streamsite.example/player"

    /**
     * Builds a bare WebResourceRequest in which only the URL, the main-frame flag and the Accept
     * header vary; the tests below show these three decide whether the client answers a request
     * itself.
     */
    private fun request(url: String, accept: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to accept)
    }

    /** Calls directGet and returns the script the page is given. */
    private fun directGet(activity: MainActivity, url: String): String {
        val web = shadowOf(Site.web(activity))
        // Blanks the last evaluated script so the wait below cannot match a result left by an
        // earlier call.
        Site.web(activity).evaluateJavascript("", null)
        Site.bridge(activity).directGet("r1", url)
        assertTrue(Site.idleUntil { web.lastEvaluatedJavascript?.contains("__alcDirect(") == true })
        // Keeps only the arguments, such as "r1",200,"..." for request id r1, status 200 and the
        // body as an escaped string, followed by the closing parenthesis.
        return web.lastEvaluatedJavascript.substringAfter("window.__alcDirect(")
    }

    @Test
    fun opensTheSiteAndRestoresItAfterRecreation() {
        val controller = Site.launch()
        val web = Site.web(controller.get())
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && !mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
        }
        // The launcher intent loads the site's player page.
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        assertEquals("3.6", Site.bridge(controller.get()).appVersion())

        // The page moved on before the activity was recreated: its history comes back, no fresh load.
        shadowOf(web).pushEntryToHistory(site)
        shadowOf(web).pushEntryToHistory("$site/channels")
        // recreate() passes saved state, so the WebView shows its last history entry instead of
        // loading the site again.
        val restored = Site.web(controller.recreate().get())
        assertEquals("$site/channels", restored.url)
        assertTrue(restored.canGoBack())
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        val activity = Site.launch().get()
        shadowOf(Site.web(activity)).pushEntryToHistory(site)
        shadowOf(Site.web(activity)).pushEntryToHistory("$site/channels")
        // The first back steps from /channels to the site entry without finishing; the second has
        // no history left and finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(site, Site.web(activity).url)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun relaysPageImagesNatively() {
        val web = Site.web(Site.launch().get())
        val client = shadowOf(web).webViewClient
        // Site.relay wraps the image address as a Base64 u parameter; the client fetches that
        // address itself and returns the bytes with a wildcard CORS header.
        val response = client.shouldInterceptRequest(web, request(Site.relay(Site.url("/logo.png")), "image/png"))!!
        assertEquals("image/png", response.mimeType)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertTrue(Site.png.contentEquals(response.data.readBytes()))

        // The WebView loads these itself.
        assertNull(client.shouldInterceptRequest(web, request(Site.relay(Site.url("/logo.png")), "image/png", mainFrame = true)))
        assertNull(client.shouldInterceptRequest(web, request(Site.relay(Site.url("/logo.png")), "text/html")))
        // A non-http target and, below, a target answering 404 also give null.
        assertNull(client.shouldInterceptRequest(web, request(Site.relay("ftp://127.0.0.1/logo.png"), "image/png")))
        assertNull(client.shouldInterceptRequest(web, request(Site.relay(Site.url("/code/404")), "image/png")))
    }

    @Test
    fun fetchesForThePageFollowingRedirects() {
        // /hop/3 answers three relative 302s before its JSON, so a 200 with that body shows each
        // redirect was followed.
        assertEquals("\"r1\",200,\"{\\\"ok\\\":true}\")", directGet(Site.launch().get(), Site.url("/hop/3")))
    }

    @Test
    fun fetchErrorsReachThePage() {
        val activity = Site.launch().get()
        assertEquals("\"r1\",404,\"error 404\")", directGet(activity, Site.url("/code/404")))
        // Six hops are not all followed: the page gets the last 302 status and an empty body.
        assertEquals("\"r1\",302,\"\")", directGet(activity, Site.url("/hop/6")))
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection fails and the page gets status 0 and an empty body, as it does for a file
        // URL.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("\"r1\",0,\"\")", directGet(activity, "http://127.0.0.1:$closedPort/"))
        assertEquals("\"r1\",0,\"\")", directGet(activity, "file:///etc/hosts"))
    }

    @Test
    fun tellsThePageOnceThatAnItemEnded() {
        val controller = Site.launch()
        val web = Site.web(controller.get())
        PlayerActivity.endedPending = true
        controller.pause().resume()
        // Resuming with endedPending set runs the page's ended hook and clears the flag.
        assertEquals("window.__alcNativeEnded && window.__alcNativeEnded()", shadowOf(web).lastEvaluatedJavascript)
        assertFalse(PlayerActivity.endedPending)
        // A marker script shows that the second resume evaluates nothing new.
        web.evaluateJavascript("marker", null)
        controller.pause().resume()
        assertEquals("marker", shadowOf(web).lastEvaluatedJavascript)
    }
}
