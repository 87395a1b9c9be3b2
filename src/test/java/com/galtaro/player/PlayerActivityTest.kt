/*
 * Exercises PlayerActivity, opened from MainActivity's bridge, against the local test server. It
 * covers which address the player loads, retries with growing delays before falling back to the
 * relay address, error toasts, the live channel panel and the events sent back to the page. The
 * helpers reach views by child index, so they depend on the order in which the activity builds its
 * layout: player view, a top bar holding the menu and close buttons, then the channel panel.
 * PlayerActivity.instance and endedPending are static and Site's counters are shared, so each test
 * resets them first. Timed cases run on Robolectric's clock through Site.idleUntil, which also
 * leaves the server thread time to answer.
 */
package com.galtaro.player

import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.tracing.`Trace$$ExternalSyntheticApiModelOutline0` as Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var main: MainActivity
    private val clip = Site.url("/clip.wav")
    /**
     * Three entries, the last without an id; the panel test expects only the two with ids to
     * become rows.
     */
    private val channels = """[{"id":"a","title":"Alpha","logo":"${Site.relay(Site.url("/logo.png"))}"},{"id":"b","title":"Beta"},{"title":"No id"}]"""

    @Before
    fun reset() {
        // A leftover instance would make open() switch an old player instead of starting one, so
        // it is cleared along with the other shared state.
        PlayerActivity.instance = null; PlayerActivity.endedPending = false; Site.hits.clear(); Site.clipDown = false
        main = Site.launch().get()
    }

    /**
     * First child of the content frame; the indices in the helpers below follow its child order.
     */
    private fun root(p: PlayerActivity) = p.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun exo(p: PlayerActivity) = (root(p).getChildAt(0) as PlayerView).player as ExoPlayer
    private fun uri(p: PlayerActivity) = exo(p).currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun menu(p: PlayerActivity) = (root(p).getChildAt(1) as ViewGroup).getChildAt(0)
    private fun panel(p: PlayerActivity) = root(p).getChildAt(2) as ViewGroup
    private fun rows(p: PlayerActivity) = (panel(p).getChildAt(1) as ScrollView).getChildAt(0) as ViewGroup
    private fun page() = shadowOf(Site.web(main)).lastEvaluatedJavascript

    /** The page's play call, then PlayerActivity started from the intent that call sent. */
    private fun open(url: String, live: Boolean, items: String = "[]", current: String = ""): ActivityController<PlayerActivity> {
        Site.bridge(main).playWithNavigation(url, "Title", live, items, current)
        // nextStartedActivity is the intent the bridge sent; it is null when an open player was
        // switched instead.
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** Fake-clock times of the player's errors. */
    private fun errors(p: PlayerActivity) = mutableListOf<Long>().also { times ->
        exo(p).addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { times += SystemClock.uptimeMillis() }
        })
    }

    @Test
    fun playOpensThePlayerOnTheDirectAddressOfARelayUrl() {
        // The intent keeps the relay URL as given, but the player loads the address decoded from
        // its u parameter, which is clip itself.
        Site.bridge(main).play(Site.relay(clip), "News", false)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Site.relay(clip), intent.getStringExtra("url"))
        assertEquals("News", intent.getStringExtra("title"))
        assertFalse(intent.getBooleanExtra("live", true))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals(clip, uri(player))
        // The window keeps the screen on while the player is shown.
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun aSecondPlaySwitchesTheOpenPlayerAndNoUrlClosesIt() {
        val player = open(clip, false).get()
        val hls = Site.url("/live/index.m3u8")
        // With a player already open, the bridge switches it in place: no activity is started, and
        // the .m3u8 address is given the HLS MIME type.
        Site.bridge(main).playWithNavigation(hls, "Live", true, "[]", "")
        assertNull(shadowOf(main).nextStartedActivity)
        val item = exo(player).currentMediaItem!!.localConfiguration!!
        assertEquals(hls, item.uri.toString())
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)

        // An intent with no url finishes the player at once.
        val empty = Robolectric.buildActivity(PlayerActivity::class.java, Intent(main, PlayerActivity::class.java)).setup().get()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun directStreamIsRetriedWithGrowingDelaysThenTheRelayPlays() {
        // The decoded address answers 500 on every try; errors are counted until the player first
        // requests the relay path.
        val player = open(Site.relay(Site.url("/code/500")), false).get()
        val errors = errors(player)
        // The 120 s cap leaves room for the 42 s of app delays plus the time of the attempts
        // themselves.
        assertTrue(Site.idleUntil(120_000) { Site.hits["/api/public/stream"] != null })
        assertEquals(7, errors.size)
        // Seven errors give six gaps: 2+4+6+8+10+12 makes 42 s, and 12−2 makes 10 s, above the 8 s
        // asserted.
        val gaps = errors.zipWithNext { a, b -> b - a }
        // 2 s, 4 s … 12 s of the app's own, on top of each attempt's time.
        assertTrue("$gaps", gaps.sum() >= 42_000 && gaps.last() - gaps.first() >= 8_000)
        // After the fallback, the media item is the relay URL itself.
        assertEquals(Site.relay(Site.url("/code/500")), uri(player))
    }

    @Test
    fun notFoundGoesToTheRelayAtOnceAndALiveRelayIsPreparedThreeTimesMore() {
        // A 404 skips the direct retries. The five errors are one direct try, the first relay try
        // and three more preparations of the live relay, after which a toast names the error code
        // and the status.
        val player = open(Site.relay(Site.url("/code/404")), true).get()
        val errors = errors(player)
        assertTrue(Site.idleUntil { ShadowToast.getLatestToast() != null })
        assertNotNull(Site.hits["/api/public/stream"])
        assertEquals(5, errors.size)
        assertEquals("Lecture impossible : ERROR_CODE_IO_BAD_HTTP_STATUS (404)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playingAgainRestoresTheFullRetryBudget() {
        // While the clip answers 503 one error is seen; then the clip is restored and the retry
        // plays it to its end.
        Site.clipDown = true
        val controller = open(Site.relay(clip), true)
        val errors = errors(controller.get())
        assertTrue(Site.idleUntil { errors.size == 1 })
        Site.clipDown = false
        assertTrue(Site.idleUntil { exo(controller.get()).playbackState == Player.STATE_ENDED })

        Site.clipDown = true
        errors.clear()
        // Stopping and starting plays the item again; seven errors before the relay show the retry
        // count started over instead of continuing from the earlier failure.
        controller.pause().stop().start()
        assertTrue(Site.idleUntil(120_000) { Site.hits["/api/public/stream"] != null })
        assertEquals(7, errors.size)
    }

    @Test
    fun tooManyScreensIsToldAndNeverRelayed() {
        // Status 458 is retried like other errors, seven times, but ends with the too-many-screens
        // toast and no relay request.
        val player = open(Site.relay(Site.url("/code/458")), false).get()
        val errors = errors(player)
        assertTrue(Site.idleUntil(120_000) { ShadowToast.getLatestToast() != null })
        assertEquals(7, errors.size)
        assertNull(Site.hits["/api/public/stream"])
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nombre d'écrans maximum atteint"))
    }

    @Test
    fun channelPanelSwitchesChannelsThroughThePage() {
        // Live, with a list and current id b: the menu shows and the current row is marked in both
        // its text and its description.
        val player = open(clip, true, channels, "b").get()
        assertEquals(View.VISIBLE, menu(player).visibility)
        val rows = rows(player)
        assertEquals(2, rows.childCount)
        val (alpha, beta) = (0..1).map { rows.getChildAt(it) as ViewGroup }
        assertEquals("Alpha", alpha.contentDescription)
        assertEquals("Beta, en lecture", beta.contentDescription)
        assertEquals("● Beta", (beta.getChildAt(1) as TextView).text)
        // Alpha's logo is a relay URL that loads asynchronously, so the test waits for its
        // drawable.
        assertTrue(Site.idleUntil { (alpha.getChildAt(0) as ImageView).drawable != null })

        menu(player).performClick()
        // Picking the channel already playing only closes the panel; playback goes on.
        beta.performClick()
        assertEquals(View.GONE, panel(player).visibility)
        assertTrue(exo(player).playbackState != Player.STATE_IDLE)

        menu(player).performClick()
        // Picking another channel stops the player and asks the page to select it by id; the page
        // is left to send the next play.
        alpha.performClick()
        assertEquals(View.GONE, panel(player).visibility)
        assertEquals(Player.STATE_IDLE, exo(player).playbackState)
        assertEquals("window.__alcNativeSelect && window.__alcNativeSelect(\"a\")", page())

        // updateNavigation rebuilds the rows of the open panel from the new list.
        Site.bridge(main).updateNavigation("""[{"id":"c","title":"Gamma"}]""", "c")
        assertEquals("Gamma, en lecture", rows(player).getChildAt(0).contentDescription)
    }

    @Test
    fun channelMenuShowsOnlyForLiveWithAList() {
        // Not live: the menu stays hidden even with a list.
        assertEquals(View.GONE, menu(open(clip, false, channels, "b").get()).visibility)
        // Cleared so the next open() starts a new player instead of switching this one.
        PlayerActivity.instance = null
        // Items that cannot be parsed leave the menu hidden too.
        assertEquals(View.GONE, menu(open(clip, true, "{not json", "b").get()).visibility)
    }

    @Test
    fun closingThePlayerTellsThePage() {
        val controller = open(clip, true)
        (root(controller.get()).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // The closed event reaches the page once the activity is destroyed.
        assertEquals("window.__alcNativeClosed && window.__alcNativeClosed()", page())
    }

    @Test
    fun anItemPlayedToItsEndClosesThePlayerWithoutAClosedEvent() {
        // The 0.2 s clip plays to its end, which finishes the player and sets endedPending for
        // MainActivity to report on resume.
        val controller = open(clip, false)
        assertTrue(Site.idleUntil { controller.get().isFinishing })
        assertTrue(PlayerActivity.endedPending)
        // Blanking the last script shows that destroy sends no closed event after an item has
        // ended.
        Site.web(main).evaluateJavascript("", null)
        controller.pause().stop().destroy()
        assertEquals("", page())
    }

    @Test
    fun backClosesTheChannelPanelFirst() {
        val player = open(clip, true, channels, "b").get()
        menu(player).performClick()
        assertEquals(View.VISIBLE, panel(player).visibility)
        // The panel's first child closes it.
        panel(player).getChildAt(0).performClick()
        assertEquals(View.GONE, panel(player).visibility)

        menu(player).performClick()
        // Back with the panel open closes only the panel; the next back finishes the player.
        @Suppress("DEPRECATION") player.onBackPressed()
        assertEquals(View.GONE, panel(player).visibility)
        assertFalse(player.isFinishing)
        @Suppress("DEPRECATION") player.onBackPressed()
        assertTrue(player.isFinishing)
    }

    @Test
    fun leavingStopsPlaybackAndReturningPlaysTheSameItem() {
        val controller = open(Site.relay(clip), true)
        val exo = exo(controller.get())
        // Stopping leaves the player idle but keeps the decoded item, so returning plays the same
        // address.
        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        assertEquals(clip, uri(controller.get()))
        // A retry queued by a stream error does not play while the app is left.
        Site.clipDown = true
        // restart prepares the player again and resumes play.
        controller.restart()
        assertTrue(exo.playbackState != Player.STATE_IDLE && exo.playWhenReady)
        val errors = errors(controller.get())
        assertTrue(Site.idleUntil { errors.size == 1 })
        controller.pause().stop()
        Site.clipDown = false
        // Runs the full 3 s, past the first 2 s retry delay, while the activity is stopped.
        Site.idleUntil(3_000) { false }
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        controller.restart()
        assertTrue(exo.playbackState != Player.STATE_IDLE && exo.playWhenReady)
    }

    @Test
    fun apiLevelHelpers() {
        val bar = DefaultTimeBar(main)
        val rects = listOf(Rect(0, 0, 40, 10))
        Api.setGestureExclusionRects(bar, rects)
        assertEquals(rects, bar.systemGestureExclusionRects)
        assertNotNull(Api.createSurfaceControlTransaction())
        assertNotNull(Api.createSurfaceSyncGroup("player"))
    }
}
