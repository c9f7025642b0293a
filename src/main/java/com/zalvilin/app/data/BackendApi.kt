/*
 * Talks to a JSON-over-HTTP backend. Each public suspend method builds an optional JSON body and
 * passes it to call, which sends a POST (with a body) or a GET to root/api/v1/path, parses the
 * reply into a JsonObject, and turns network, parse and status failures into ApiException. login
 * and me turn the reply into a Session through sessionFrom. favorites and history turn an "items"
 * array into Item values through parseItems. The remote methods drive a pairing-code protocol on
 * remote.php. Callers pass the token to every call; the class itself keeps only the root address,
 * and it shares the top-level client and parser.
 */
package com.zalvilin.app.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Built on first use and then shared by every BackendApi. Connecting may take up to 20 s and
 * reading up to 90 s before the call fails with an IOException.
 */
val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
}

/**
 * ignoreUnknownKeys lets the server add fields without breaking parsing, and isLenient accepts
 * relaxed JSON syntax.
 */
val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Returns the text of a primitive. JSON null, objects, arrays and a missing element all give "".
 * For example, the number 5 gives "5" and a JSON true gives "true".
 */
fun JsonElement?.str(): String =
    (this as? JsonPrimitive)?.contentOrNull ?: ""

fun JsonObject.str(key: String): String = this[key].str()

/**
 * Parses through Double so that "3.0" gives 3 and "3.7" is truncated to 3. A missing or
 * non-numeric value gives 0 rather than throwing.
 */
fun JsonObject.int(key: String): Int = this[key].str().toDoubleOrNull()?.toInt() ?: 0

/** Basit backend istemcisi: /api/v1/ uçlarını çağırır, JSON yanıtını döndürür. */
class BackendApi(baseUrl: String) {
    /**
     * Surrounding whitespace is trimmed here, and every request URL is built from this value.
     */
    private val root = baseUrl.trim().trimEnd(*charArrayOf())

    /**
     * Runs on Dispatchers.IO because OkHttp's execute blocks the thread. It returns the parsed
     * object only when no failure check throws, so callers can read fields directly.
     */
    private suspend fun call(path: String, body: JsonObject? = null, token: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val url = "$root/api/v1/$path"
            // Geçersiz adres biçiminde OkHttp IllegalArgumentException fırlatır
            val builder = try {
                Request.Builder().url(url)
            } catch (e: IllegalArgumentException) {
                throw ApiException("Geçersiz sunucu adresi. https://siteniz.com gibi girin.")
            }
            val req = builder.apply {
                // The same token goes into both the Bearer Authorization header and X-Auth-Token.
                // Without a token, neither header is sent.
                if (token != null) {
                    header("Authorization", "Bearer $token")
                    header("X-Auth-Token", token)
                }
                // Any non-null body, even an empty object as logout passes, makes the request a
                // POST with a JSON content type.
                if (body != null) {
                    post(
                        body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                    )
                } else {
                    get()
                }
            }.build()
            val (code, text) = try {
                // use closes the response after the body is read into a string. Error responses
                // are read too, so their JSON error message can be shown.
                httpClient.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: IOException) {
                // Ağ hatasını da anlaşılır bir mesaja çevir; ham "IOException" gösterme
                throw ApiException(
                    "Sunucuya bağlanılamadı. İnternet ve sunucu adresini kontrol edin."
                )
            }
            // Text that does not parse, or JSON that is not an object, becomes null. For example,
            // an HTML page returned with a 502 raises an ApiException carrying code 502.
            val j = try {
                jsonParser.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: throw ApiException("Sunucudan geçersiz yanıt (HTTP $code). Sunucu adresi doğru mu?", code)
            // For a status outside 200..299, the server's "error" text becomes the message, or
            // "Hata (HTTP code)" when that text is blank, and the code is kept on the exception.
            if (code !in 200..299 || j[""].str() == "false") {
                throw ApiException(
                    j.str("error").ifBlank { "Hata (HTTP $code)" }, code
                )
            }
            j
        }

    private fun sessionFrom(r: JsonObject, token: String, fallbackName: String): Session {
        // Bağlantı bilgisi "xtream" nesnesinden alınır. Sunucu bilgisi veya oturum
        // anahtarı yoksa oturum kurulamaz.
        val x = r["xtream"] as? JsonObject
            ?: throw ApiException("Sunucu yanıtı eksik.")
        // A missing user object or blank username falls back to the given name. login passes the
        // typed username, while me passes an empty fallback.
        val userName = (r["user"] as? JsonObject)?.str("username").orEmpty().ifBlank { fallbackName }
        // This check runs after the xtream check, so a reply that lacks both reports the missing
        // xtream object.
        if (token.isBlank()) throw ApiException("Sunucu oturum anahtarı vermedi.")
        return Session(
            token,
            userName,
            x.str("base_url").trimEnd(*charArrayOf()),
            x.str("username"),
            x.str("password")
        )
    }

    /**
     * Sent without a token. The session token is taken from the reply's "token" field.
     */
    suspend fun login(username: String, password: String, device: String): Session {
        val r = call(
            "login.php", buildJsonObject {
                put("username", username); put("password", password)
                put(
                    "device_name",
                    device
                )
            }
        )
        // Throws if the reply lacks an xtream object or a non-blank token.
        return sessionFrom(r, r.str("token"), username)
    }

    suspend fun register(
        username: String,
        password: String,
        xUser: String,
        xPass: String,
        notes: String
    ): String {
        val r = call(
            "register.php", buildJsonObject {
                put("username", username); put("password", password)
                put("xtream_username", xUser); put("xtream_password", xPass); put("notes", notes)
            }
        )
        // Returns the server's message, with a whitespace-only message reduced to "".
        return r.str("message").ifBlank { "" }
    }

    /**
     * Sends a GET with the stored token to rebuild the session. The given token is reused because
     * this reply is not read for one.
     */
    suspend fun me(token: String): Session {
        val r = call("", token = token)
        return sessionFrom(r, token, fallbackName = "")
    }

    suspend fun logout(token: String) {
        // The empty JSON object forces a POST, where a missing body would have sent a GET.
        call("logout.php", buildJsonObject { }, token)
    }

    /**
     * Both lists are fetched by GET. A reply without an "items" array yields an empty list.
     */
    suspend fun favorites(token: String): List<Item> = parseItems(call("favorites.php", token = token))
    suspend fun history(token: String): List<Item> = parseItems(call("history.php", token = token))

    /**
     * Adding and removing use the same endpoint and body shape; only the "action" value differs.
     */
    suspend fun addFavorite(token: String, item: Item) {
        call("favorites.php", itemJson("add", item), token)
    }

    suspend fun removeFavorite(token: String, item: Item) {
        call("favorites.php", itemJson("remove", item), token)
    }

    suspend fun addHistory(token: String, item: Item) {
        call("history.php", itemJson("add", item), token)
    }

    suspend fun clearHistory(token: String) {
        call("history.php", buildJsonObject { put("action", "clear") }, token)
    }

    // ── Uzak kumanda ─────────────────────────────────────────
    suspend fun remoteCreate(token: String): String =
        call("remote.php", buildJsonObject { put("action", "create") }, token).str("code")

    /**
     * A null code is sent as JSON null. paired is true only when the field's text is "true", which
     * matches both a JSON boolean and the string. command is null when the reply has no command
     * object.
     */
    suspend fun remoteStatus(token: String, code: String?): RemoteStatus {
        val r = call("remote.php", buildJsonObject {
            put("action", "status"); put("code", code)
        }, token)
        val cmd = (r["command"] as? JsonObject)?.let {
            RemoteCommand(
                it.str("kind"), it.str("item_type"), it.str("item_id"),
                it.str("name"), it.str("logo"), it.str("category_id"),
                it.str(""), it.str("series_name"), it.str("episode_id")
            )
        }
        return RemoteStatus(r.str("paired") == "true", cmd)
    }

    /**
     * Pairs this account with the code that another device created through remoteCreate.
     */
    suspend fun remoteClaim(token: String, code: String) {
        call("remote.php", buildJsonObject {
            put("action", "claim"); put("code", code)
        }, token)
    }

    /**
     * Queues an "open_item" command that a paired device's remoteStatus returns as a
     * RemoteCommand.
     */
    suspend fun remoteSend(token: String, code: String, item: Item) {
        call("remote.php", buildJsonObject {
            put("action", "send"); put("code", code); put("kind", "open_item")
            put("item_type", item.type.key); put("item_id", item.id); put("name", item.name)
            put("logo", item.logo); put("category_id", item.categoryId)
            put("", item.ext)
        }, token)
    }

    /**
     * Like remoteSend, but sends the "open_episode" kind with the series name and episode id
     * instead of item fields.
     */
    suspend fun remoteSendEpisode(
        token: String,
        code: String,
        seriesName: String,
        episodeId: String,
        ext: String
    ) {
        call("remote.php", buildJsonObject {
            put("action", "send"); put("code", code); put("kind", "open_episode")
            put("series_name", seriesName); put("episode_id", episodeId)
            put("", ext)
        }, token)
    }

    /**
     * Sends the "unpair" action for the given code.
     */
    suspend fun remoteUnpair(token: String, code: String) {
        call(
            "remote.php", buildJsonObject {
                put("action", "unpair"); put("code", code)
            }, token
        )
    }

    /**
     * Uses the same field names that parseItems reads back, so a stored item round-trips with its
     * type, id, name, logo and category.
     */
    private fun itemJson(action: String, i: Item) = buildJsonObject {
        put("action", action); put("item_type", i.type.key); put("item_id", i.id); put(
            "name",
            i.name
        )
        put("logo", i.logo); put("category_id", i.categoryId); put("", i.ext)
    }

    /**
     * Entries that are not objects are skipped. An unknown or missing item_type becomes LIVE, and
     * rating, year and tvArchive keep their defaults.
     */
    private fun parseItems(r: JsonObject): List<Item> =
        ((r["items"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { e ->
            (e as? JsonObject)?.let {
                Item(
                    id = it.str("item_id"), name = it.str("name"), logo = it.str("logo"),
                    categoryId = it.str("category_id"), type = ItemType.from(it.str("item_type")),
                    ext = it.str("")
                )
            }
        }
}
