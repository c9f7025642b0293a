/*
 * Checks how BackendApi and XtreamApi turn bad transports, bad replies and odd JSON into
 * ApiException messages and model values. serve starts a throwaway JDK HttpServer on a free
 * loopback port whose reply body is computed from each request's query string, records it for stop
 * after the test, and returns its base URL. failure runs a suspend call and casts what it threw to
 * ApiException, so a call that succeeds or throws another type fails the test at the cast. The
 * XtreamApi tests answer by action in the query, which lets one server serve live, movie and
 * series lists.
 */
package com.zalvilin.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** BackendApi's and XtreamApi's rules, against replies that the stand-ins never give. */
class ApiRulesTest {
    private val servers = mutableListOf<HttpServer>()

    /** A loopback server that answers every request with status and the body for its query. */
    private fun serve(status: Int = 200, body: (String) -> String): String {
        // Port 0 lets the system pick a free port; backlog 0 takes the system's default.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            val bytes = body(ex.requestURI.query.orEmpty()).toByteArray()
            // The length is the UTF-8 byte count rather than the character count, since Turkish
            // letters take two bytes each.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        servers += s
        return "http://127.0.0.1:${s.address.port}"
    }

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun failure(block: suspend () -> Unit) =
        runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException

    private fun login(url: String) = failure { BackendApi(url).login("u", "p", "d") }

    @Test
    fun backend_transportFailures() {
        // "kötü adres" is not a URL, so the call fails before any connection is tried.
        assertTrue(login("kötü adres").message!!.startsWith("Geçersiz sunucu adresi."))
        // stop() closes every server started so far, here only this one, which leaves a URL whose
        // port refuses connections.
        val closed = serve { "{}" }.also { stop() }
        assertTrue(login(closed).message!!.startsWith("Sunucuya bağlanılamadı."))
    }

    @Test
    fun backend_replyFailures() {
        // A 200 reply that is not JSON still fails, and the exception keeps the status.
        login(serve { "<html>" }).let {
            assertTrue(it.message!!.startsWith("Sunucudan geçersiz yanıt (HTTP 200)."))
            assertEquals(200, it.status)
        }
        // A JSON error field becomes the message verbatim, paired with the reply's status.
        login(serve(403) { """{"error":"Hesap askıda."}""" }).let {
            assertEquals("Hesap askıda." to 403, it.message to it.status)
        }
        // Without an error field, the message is a generic text that carries the status.
        login(serve(404) { "{}" }).let { assertEquals("Hata (HTTP 404)" to 404, it.message to it.status) }
        // A reply with a token but no xtream part fails with a different message than one with
        // xtream but no token.
        assertEquals("Sunucu yanıtı eksik.", login(serve { """{"token":"t"}""" }).message)
        assertEquals("Sunucu oturum anahtarı vermedi.", login(serve { """{"xtream":{}}""" }).message)
    }

    /**
     * The base URL gets a trailing slash, as XtreamApi is given it here.
     */
    private fun xtream(body: (String) -> String) = XtreamApi(serve(body = body) + "/", "u", "p")

    @Test
    fun xtream_itemsWithoutIdDropped_defaultNamesAndExtension() {
        // The live list has an empty stream_id and a non-object element, which are both dropped;
        // the numeric id 5 becomes "5", tv_archive "1" becomes true, and the missing name becomes
        // "Kanal".
        val x = xtream { q ->
            when {
                "get_live_streams" in q -> """[{"stream_id":"","name":"Yok"},"junk",{"stream_id":5,"tv_archive":"1"}]"""
                "get_vod_streams" in q -> """[{"stream_id":"7","releasedate":"2019-05-01"}]"""
                else -> """[{"series_id":"9","releaseDate":"2020-01-02"}]"""
            }
        }
        runBlocking {
            assertEquals(listOf(Item("5", "Kanal", type = ItemType.LIVE, tvArchive = true)), x.items(ItemType.LIVE))
            // The year is the first four characters of releasedate for movies and of releaseDate
            // for series; a movie without an extension gets mp4.
            assertEquals(listOf(Item("7", "Film", type = ItemType.MOVIE, ext = "mp4", year = "2019")), x.items(ItemType.MOVIE))
            assertEquals(listOf(Item("9", "Dizi", type = ItemType.SERIES, year = "2020")), x.items(ItemType.SERIES))
        }
        // With an empty extension, movieUrl falls back to mp4 and shares the host part of the live
        // URLs.
        assertEquals("${x.liveUrls("5")[0].substringBefore("/live/")}/movie/u/p/7.mp4", x.movieUrl("7", ""))
    }

    @Test
    fun xtream_seasonsAndEpisodesInOrder() {
        // Seasons "10", "2" and "özel": the non-numeric key is dropped and the rest sort as
        // numbers, giving 2 before 10. Within season 2, episode_num "1.0" sorts before "3". The
        // untitled episode gets "Bölüm 3", its image comes from info.movie_image, and the missing
        // extension becomes mp4.
        val x = xtream {
            """{"info":{"releasedate":"2001"},"episodes":{
                "10":[{"id":"c","episode_num":"1"}],
                "2":[{"id":"b","episode_num":"3","info":{"movie_image":"i.jpg"}},{"id":"a","episode_num":"1.0","title":"İlk"}],
                "özel":[{"id":"z","episode_num":"1"}]}}"""
        }
        val d = runBlocking { x.seriesInfo("1") }
        assertEquals(listOf(2, 10), d.seasons.keys.toList())
        assertEquals(listOf("İlk", "Bölüm 3"), d.seasons.getValue(2).map { it.title })
        assertEquals("i.jpg", d.seasons.getValue(2)[1].image)
        assertEquals("mp4", d.seasons.getValue(10)[0].ext)
        assertEquals("2001", d.release)
    }

    @Test
    fun xtream_serverZone_keptForUnknownIds_andUsedByTimeshift() {
        // The reply reads zone each time it is built, so changing zone changes the next answer.
        var zone = "Asia/Tokyo"
        val x = xtream { """{"user_info":{"exp_date":"1"},"server_info":{"timezone":"$zone"}}""" }
        assertEquals("1", runBlocking { x.account() }!!.expDate)
        // An id the JDK does not know leaves serverZone at the last known zone.
        zone = "Mars/Olympus"
        runBlocking { x.account() }
        assertEquals("Asia/Tokyo", x.serverZone.id)

        val before = System.currentTimeMillis()
        // Asks for a start 3 hours back. The URL's 180 is those 3 hours in minutes, and the start
        // is formatted in the server zone, so 12:00 in Tokyo gives 09:00.
        val url = x.timeshiftUrl("9", 3)
        val m = Regex(""".*/timeshift/u/p/180/(.+)/9\.ts""").matchEntire(url)!!
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.parse(m.groupValues[1])!!.time
        val expected = before - 3 * 3600_000L
        // The format drops seconds and time passes between the calls, hence one minute of slack
        // each way.
        assertTrue("$start vs $expected", start in expected - 60_000..expected + 60_000)
    }
}
