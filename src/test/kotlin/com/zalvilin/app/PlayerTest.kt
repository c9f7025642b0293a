/*
 * UI tests for series detail, the player and catch-up. Each checks the opened Screen.Player's
 * title and its URLs, built from the IPTV stub's address and the demo credentials. Robolectric's
 * VideoView plays nothing, so the tests find it by walking the window's view tree and fire its
 * error listener through the shadow to exercise URL fallback. The catch-up test reads the
 * timeshift start from the URL in the server's time zone and compares it with the wall clock.
 */
package com.zalvilin.app

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JOBS 8 (series detail), 9 (player) and 10 (catch-up). */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTestBase() {

    /**
     * Casts the top of the stack, so use it only once a player is on top; otherwise the cast
     * throws.
     */
    private val player get() = vm.stack.last() as Screen.Player

    /**
     * Depth-first search that returns the first VideoView found, or null when none is attached.
     */
    private fun videoView(v: View = activity.window.decorView): VideoView? =
        v as? VideoView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { videoView(it) }

    /** Robolectric's VideoView plays nothing: this is the failure a device would report. */
    private fun fail(v: VideoView) {
        // Invokes the listener that PlayerScreen installed, which advances its URL index.
        shadowOf(v).onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    }

    @Test
    fun seriesDetail_showsInfoSeasonsAndEpisodes_togglesFavorite_andPlaysAnEpisode() {
        login()
        click("Diziler")
        awaitText("Kıyı Kasabası")
        click("Kıyı Kasabası")
        // The header joins the release date, genre and rating from the series info.
        awaitText("2020-09-14  •  Dram  •  ★ 8.3")
        rule.onNodeWithText("Bir kıyı kasabasında geçen aile hikâyesi.").assertExists()
        rule.onNodeWithText("Deniz Ak, Mert Kaya").assertExists()
        rule.onNodeWithText("E2  Fırtına").assertExists()
        click("☆ Favorilere ekle")
        awaitText("★ Favorilerde")
        click("Sezon 2")
        awaitText("E1  Yeni Başlangıç")
        click("E1  Yeni Başlangıç")
        await("player") { vm.stack.last() is Screen.Player }
        // The title pads season and episode to two digits, and the URL uses episode 7021's own mkv
        // extension.
        assertEquals("Kıyı Kasabası  S02 E01", player.title)
        assertEquals(listOf("${iptv.url}/series/demo/demo123/7021.mkv"), player.urls)
        // Playing an episode records the series, not the episode, in history.
        assertEquals("series:701", vm.history.first().key)
        vm.pop(); vm.pop()
        click("Doğanın İzinde")
        // A series without seasons shows the empty message instead of an episode list.
        awaitText("Sezon bulunamadı.")
    }

    @Test
    fun movie_opensThePlayerWithItsUrl_andBackReturns() {
        login()
        click("Filmler")
        awaitText("Gülen Yüzler")
        click("Gülen Yüzler")
        await("player") { vm.stack.last() is Screen.Player }
        assertEquals(listOf("${iptv.url}/movie/demo/demo123/503.mp4"), player.urls)
        activity.onBackPressedDispatcher.onBackPressed()
        awaitText("Filmler  (3)")
    }

    @Test
    fun liveChannel_triesTsThenM3u8_beforeItShowsAnError() {
        login()
        click("Canlı TV")
        awaitText("Kanal Bir")
        click("Kanal Bir")
        await("player") { videoView() != null }
        val urls = player.urls
        // A live channel gets two URLs, the .ts stream before the .m3u8.
        assertEquals(listOf("${iptv.url}/live/demo/demo123/101.ts", "${iptv.url}/live/demo/demo123/101.m3u8"), urls)
        val first = videoView()!!
        assertEquals(urls[0], shadowOf(first).videoURIString)
        fail(first)
        // A different instance is expected, because key(url) builds a new VideoView for the next
        // URL.
        await("second url") { videoView().let { it != null && it !== first } }
        assertEquals(urls[1], shadowOf(videoView()).videoURIString)
        // No failure message may appear while a URL is still left to try.
        rule.onNodeWithText("Yayın oynatılamadı", substring = true).assertDoesNotExist()
        fail(videoView()!!)
        awaitText("Yayın oynatılamadı. Tüm bağlantılar denendi.")
        activity.onBackPressedDispatcher.onBackPressed()
        awaitText("Canlı TV  (5)")
    }

    @Test
    fun sidePanel_listsTheCategorysChannels_andSwitchingReplacesThePlayer() {
        login()
        click("Canlı TV")
        awaitText("Kanal Bir")
        click("Kanal Bir")
        await("player") { vm.stack.last() is Screen.Player }
        val depth = vm.stack.size
        click("Kanallar")
        awaitText("Kanal İki")
        click("Kategoriler")
        click("Haber")
        awaitText("Haber Gündem")
        click("Haber Gündem")
        await("switched") { player.title == "Haber Gündem" }
        // Switching replaces the player at the same depth and records the new channel first in
        // history.
        assertEquals(depth, vm.stack.size)
        assertEquals(listOf("${iptv.url}/live/demo/demo123/202.ts", "${iptv.url}/live/demo/demo123/202.m3u8"), player.urls)
        assertEquals(listOf("live:202", "live:101"), vm.history.map { it.key })
    }

    @Test
    fun catchup_listsArchiveChannels_andOpensTheTimeshiftUrlInTheServersZone() {
        login()
        click("Tekrar İzle")
        awaitText("Tekrar İzle (3)")
        rule.field("Kanal ara…").performTextReplacement("spor")
        awaitText("Tekrar İzle (1)")
        click("Spor Arena")
        // Taken before the click, so it bounds the start time the app computes.
        val before = System.currentTimeMillis()
        click("2 saat önce")
        await("player") { vm.stack.last() is Screen.Player }
        assertEquals("Spor Arena (2 sa önce)", player.title)
        // After the credentials the path holds the duration in minutes, then the start time, then
        // the channel id.
        val m = Regex("""${iptv.url}/timeshift/demo/demo123/120/(.+)/301\.ts""").matchEntire(player.urls.single())!!
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Europe/Istanbul") }.parse(m.groupValues[1])!!.time
        val expected = before - 2 * 3600_000L
        // The window of 120 s below and 60 s above the expected start absorbs the
        // minute-resolution format and the time spent before the click.
        assertTrue("start $start vs $expected", start in expected - 120_000..expected + 60_000)
    }
}
