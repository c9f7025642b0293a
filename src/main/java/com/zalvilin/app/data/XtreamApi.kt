/*
 * Calls an IPTV panel's player_api.php endpoint, turns the JSON replies into categories, items,
 * series details and account info, and builds playback URLs from the same base, user and password.
 * Every API call goes through fetch, which sends the request on the IO dispatcher and turns URL,
 * HTTP, connection and parse failures into ApiException. account also stores the server's time
 * zone in serverZone, which timeshiftUrl reads, so calling account first makes catch-up start
 * times follow server time.
 */
package com.zalvilin.app.data

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Minimal Xtream Codes client using the player_api.php endpoint. */
class XtreamApi(base: String, private val user: String, private val pass: String) {

    private val base = base.trimEnd('/')

    /** Sunucunun saat dilimini hesap bilgisinden öğrenip burada tutarız
     *  (yoksa telefonun saat dilimi kullanılır). Timeshift başlangıç zamanı buna göre hesaplanır. */
    @Volatile var serverZone: TimeZone = TimeZone.getDefault()

    /**
     * A null action leaves out the action parameter, which account uses to get the bare login
     * reply; extra entries are added as further query parameters.
     */
    private suspend fun fetch(action: String?, extra: Map<String, String> = emptyMap()): JsonElement =
        withContext(Dispatchers.IO) {
            // toHttpUrl throws IllegalArgumentException on a malformed base, which is rethrown as
            // ApiException.
            val url = try {
                val b = "$base/player_api.php".toHttpUrl().newBuilder()
                b.addQueryParameter("username", user)
                b.addQueryParameter("password", pass)
                action?.let { b.addQueryParameter("action", it) }
                for ((k, v) in extra) b.addQueryParameter(k, v)
                b.build()
            } catch (e: IllegalArgumentException) {
                throw ApiException("Geçersiz IPTV sunucu adresi.")
            }
            val req = Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                )
                .build()
            val text = try {
                // use closes the response on every path; a non-2xx status throws before the body
                // is read, and a missing body is read as an empty string.
                httpClient.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw ApiException("IPTV sunucusu HTTP ${r.code} döndürdü.")
                    r.body?.string().orEmpty()
                }
            } catch (e: IOException) {
                throw ApiException("IPTV sunucusuna bağlanılamadı.")
            }
            // Any parse failure, an empty body included, surfaces as one ApiException rather than
            // the parser's own exception.
            try {
                jsonParser.parseToJsonElement(text)
            } catch (e: Exception) {
                throw ApiException("IPTV sunucusundan geçersiz yanıt alındı.")
            }
        }

    /**
     * A root that is not a JSON array yields an empty list, and array elements that are not
     * objects are skipped.
     */
    suspend fun categories(type: ItemType): List<Category> {
        val action = when (type) {
            ItemType.LIVE -> "get_live_categories"
            ItemType.MOVIE -> "get_vod_categories"
            ItemType.SERIES -> "get_series_categories"
        }
        val root = fetch(action)
        return withContext(Dispatchers.Default) {
            ((root as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonObject)?.let { o ->
                Category(id = o.str("category_id"), name = o.str("category_name"))
            } }
        }
    }

    suspend fun items(type: ItemType): List<Item> {
        val action = when (type) {
            ItemType.LIVE -> "get_live_streams"
            ItemType.MOVIE -> "get_vod_streams"
            ItemType.SERIES -> "get_series"
        }
        val root = fetch(action)
        return withContext(Dispatchers.Default) {
            ((root as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Each type reads its own id key and fallback name; entries whose id comes out
                // blank are dropped by the filter after mapping.
                when (type) {
                    ItemType.LIVE -> Item(
                        id = o.str("stream_id"),
                        name = o.str("name").ifBlank { "Kanal" },
                        logo = o.str("stream_icon"),
                        categoryId = o.str("category_id"),
                        type = ItemType.LIVE,
                        tvArchive = o.int("tv_archive") > 0
                    )
                    // A blank year falls back to the first four characters of releasedate, so
                    // releasedate "2019-05-03" gives "2019".
                    ItemType.MOVIE -> Item(
                        id = o.str("stream_id"),
                        name = o.str("name").ifBlank { "Film" },
                        logo = o.str("stream_icon"),
                        categoryId = o.str("category_id"),
                        type = ItemType.MOVIE,
                        ext = o.str("container_extension").ifBlank { "mp4" },
                        rating = o.str("rating"),
                        year = o.str("year").ifBlank { o.str("releasedate").take(4) }
                    )
                    // The fallback order is reversed here and take(4) applies to whichever value
                    // wins, so releaseDate "2015-09-01" gives "2015".
                    ItemType.SERIES -> Item(
                        id = o.str("series_id"),
                        name = o.str("name").ifBlank { "Dizi" },
                        logo = o.str("cover"),
                        categoryId = o.str("category_id"),
                        type = ItemType.SERIES,
                        rating = o.str("rating"),
                        year = o.str("releaseDate").ifBlank { o.str("year") }.take(4)
                    )
                }
            }.filter { it.id.isNotBlank() }
        }
    }

    /**
     * Throws ApiException only when the reply is not a JSON object; missing info or episodes
     * objects just leave fields empty.
     */
    suspend fun seriesInfo(seriesId: String): SeriesDetail {
        val root = fetch("get_series_info", mapOf("series_id" to seriesId)) as? JsonObject
            ?: throw ApiException("Dizi bilgisi alınamadı.")
        val info = root["info"] as? JsonObject
        val epsObj = root["episodes"] as? JsonObject
        // Episodes are keyed by season number as text; the sorted map keeps seasons in ascending
        // numeric order, and keys that don't parse as Int are skipped.
        val seasons = sortedMapOf<Int, List<Episode>>()
        epsObj?.forEach { (key, value) ->
            val num = key.toIntOrNull() ?: return@forEach
            val arr = (value as? JsonArray) ?: emptyList<JsonElement>()
            // Episodes in a season are sorted by episode_num; missing episode info leaves image
            // and plot empty.
            val eps = arr.mapNotNull { ev ->
                val o = ev as? JsonObject ?: return@mapNotNull null
                val episodeInfo = o["info"] as? JsonObject
                val episodeNum = o.int("episode_num")
                Episode(
                    id = o.str("id"),
                    season = num,
                    number = episodeNum,
                    title = o.str("title").ifBlank { "Bölüm $episodeNum" },
                    ext = o.str("container_extension").ifBlank { "mp4" },
                    image = episodeInfo?.str("movie_image") ?: "",
                    plot = episodeInfo?.str("plot") ?: ""
                )
            }.sortedBy { it.number }
            // Keys such as "1" and "01" both map to season 1, so the later one replaces the
            // earlier.
            seasons[num] = eps
        }
        return SeriesDetail(
            plot = info?.str("plot").orEmpty(),
            genre = info?.str("genre").orEmpty(),
            rating = info?.str("rating").orEmpty(),
            cast = info?.str("cast").orEmpty(),
            release = info?.str("releaseDate").orEmpty()
                .ifBlank { info?.str("releasedate").orEmpty() },
            cover = info?.str("cover").orEmpty(),
            seasons = seasons
        )
    }

    /**
     * Every failure, ApiException from fetch included, is returned as null, as is a reply without
     * user_info.
     */
    suspend fun account(): AccountInfo? = try {
        val root = fetch(null) as? JsonObject
        val ui = root?.get("user_info") as? JsonObject
        // Sunucunun saat dilimini al — timeshift başlangıç zamanı için.
        val server = root?.get("server_info") as? JsonObject
        val tz = server?.str("timezone").orEmpty()
        // The zone changes only for an ID that TimeZone knows, since getTimeZone would otherwise
        // fall back to GMT; a blank or unknown value keeps the previous zone.
        if (tz.isNotBlank() && tz in TimeZone.getAvailableIDs()) serverZone = TimeZone.getTimeZone(tz)
        ui?.let {
            AccountInfo(
                status = it.str("status"),
                expDate = it.str("exp_date"),
                maxConnections = it.str("max_connections")
            )
        }
    } catch (e: Exception) {
        null
    }

    // --- playback URLs ---
    fun liveUrls(id: String): List<String> = listOf(
        "$base/live/$user/$pass/$id.ts",
        "$base/live/$user/$pass/$id.m3u8"
    )
    /**
     * A blank extension falls back to "mp4", the same default items and seriesInfo apply.
     */
    fun movieUrl(id: String, ext: String): String =
        "$base/movie/$user/$pass/$id.${ext.ifBlank { "mp4" }}"
    fun episodeUrl(id: String, ext: String): String =
        "$base/series/$user/$pass/$id.${ext.ifBlank { "mp4" }}"

    /** Catch-up (timeshift) URL for a channel starting `hoursAgo` hours ago.
     *  Format: {base}/timeshift/user/pass/{duration_min}/{yyyy-MM-dd:HH-mm}/{stream_id}.ts  */
    fun timeshiftUrl(id: String, hoursAgo: Int): String {
        // A new formatter is built per call with the zone read at that moment, so a serverZone set
        // later by account applies to the next URL.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            // Sunucu SAATİ ile — telefon saat diliminden farklı ise gerekli.
            timeZone = serverZone
        }
        // The Long literal keeps the multiplication in Long; for hoursAgo = 2 the start is now
        // minus 7,200,000 ms and the duration is 120 minutes, covering roughly up to now.
        val start = fmt.format(Date(System.currentTimeMillis() - hoursAgo * 3600_000L))
        val duration = hoursAgo * 60
        return "$base/timeshift/$user/$pass/$duration/$start/$id.ts"
    }
}
