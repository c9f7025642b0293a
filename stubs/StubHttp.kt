// Stand-in support code (not part of the app): the small HTTP and JSON plumbing that the backend and
// IPTV stand-ins share, on the JDK's built-in HTTP server, bound to this machine's loopback.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** A failed request: answered as `{"error": message}` with the given 4xx status. */
class StubError(val status: Int, message: String) : Exception(message)

/** An HTTP server on 127.0.0.1 (port 0 picks a free one) whose handler answers with JSON. */
abstract class StubServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers one request; the returned JSON goes out with status 200. */
    protected abstract fun handle(ex: HttpExchange): JsonElement

    fun start() {
        server.createContext("/") { ex ->
            val (status, body) = try {
                200 to handle(ex)
            } catch (e: StubError) {
                e.status to buildJsonObject { put("error", JsonPrimitive(e.message)) }
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/** The query string of a request, decoded. */
fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

/** The JSON object that a POST carries; an empty object for GET or an empty body. */
fun HttpExchange.jsonBody(): JsonObject {
    val text = requestBody.readBytes().toString(Charsets.UTF_8)
    if (text.isBlank()) return JsonObject(emptyMap())
    return try {
        Json.parseToJsonElement(text) as JsonObject
    } catch (e: Exception) {
        throw StubError(400, "Geçersiz istek.")
    }
}

fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

/** Reads a data file of stubs/ (the working directory is the project's root). */
fun readData(name: String): JsonElement = Json.parseToJsonElement(File("stubs", name).readText())
