package com.galtaro.player

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test helpers: the app started from the launcher intent, its page bridge, and a JDK server on
 * 127.0.0.1 standing in for the streaming site and the addresses it relays.
 */
object Site {
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    /** While set, /clip.wav answers 503. */
    @Volatile var clipDown = false
    val png: ByteArray = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, 1), "png", it)
    }.toByteArray()

    /** A fifth of a second of 8 kHz 16-bit mono silence, as a WAV file. */
    private val wav: ByteArray = java.nio.ByteBuffer.allocate(44 + 3200).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + 3200).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(3200).array()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
            val step = path.substringAfterLast('/').toIntOrNull() ?: 0
            val (code, type, body) = when {
                // /hop/N redirects N times by relative Location, then answers JSON.
                path.startsWith("/hop/") && step > 0 -> { ex.responseHeaders.add("Location", "${step - 1}"); Triple(302, "text/plain", ByteArray(0)) }
                path.startsWith("/hop/") -> Triple(200, "application/json", """{"ok":true}""".toByteArray())
                path.startsWith("/code/") -> Triple(step, "text/plain", "error $step".toByteArray())
                path == "/logo.png" -> Triple(200, "image/png", png)
                path == "/clip.wav" -> if (clipDown) Triple(503, "text/plain", "down".toByteArray()) else Triple(200, "audio/wav", wav)
                else -> Triple(404, "text/plain", "relay down".toByteArray())
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun relay(target: String) = url("/api/public/stream?u=") +
        Base64.getUrlEncoder().withoutPadding().encodeToString(target.toByteArray())

    fun launch() = RuntimeEnvironment.getApplication().let { app ->
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    fun web(activity: AppCompatActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun bridge(activity: MainActivity) = shadowOf(web(activity)).getJavascriptInterface("AndroidPlayer") as MainActivity.Bridge

    /** Runs the main looper on Robolectric's clock, with short real pauses for the other threads. */
    fun idleUntil(maxMs: Long = 60_000, done: () -> Boolean): Boolean {
        var waited = 0L
        while (!done() && waited < maxMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            waited += 100
        }
        return done()
    }
}
