// Stand-in for the app's own backend (`/api/v1/*.php`, what BackendApi calls); it is not the real
// backend. Accounts come from stubs/backend-accounts.json plus those registered; sessions,
// favorites, history and remote pairings live in memory for the server's life. Every account's
// IPTV login points at the IPTV stand-in whose URL it is given.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

open class BackendStub(private val iptvUrl: String, port: Int = 0) : StubServer(port) {

    class Account(val username: String, val password: String, val xtreamUser: String, val xtreamPass: String) {
        val favorites = mutableListOf<JsonObject>()
        val history = mutableListOf<JsonObject>()
    }

    /** A pairing code that a TV created; a phone claims it and queues commands for the TV. */
    class Pairing(val code: String) {
        var paired = false
        val commands = ArrayDeque<JsonObject>()
    }

    val accounts = readData("backend-accounts.json").jsonArray.map {
        val o = it.jsonObject
        Account(o.text("username"), o.text("password"), o.text("xtream_username"), o.text("xtream_password"))
    }.associateBy { it.username }.toMutableMap()
    private val sessions = mutableMapOf<String, Account>()
    val pairings = mutableMapOf<String, Pairing>()
    private val random = SecureRandom()

    override fun handle(ex: HttpExchange): JsonElement = synchronized(this) {
        val path = ex.requestURI.path.removePrefix("/api/v1/")
        if (path == ex.requestURI.path) throw StubError(404, "Bulunamadı.")
        val body = ex.jsonBody()
        when (path) {
            "login.php" -> login(body)
            "register.php" -> register(body)
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    ?: ex.requestHeaders.getFirst("X-Auth-Token")
                val account = sessions[token] ?: throw StubError(401, "Oturum geçersiz. Tekrar giriş yapın.")
                when (path) {
                    "" -> profile(account)
                    "logout.php" -> { sessions.remove(token); ok() }
                    "favorites.php" -> items(account.favorites, body)
                    "history.php" -> items(account.history, body)
                    "remote.php" -> remote(body)
                    else -> throw StubError(404, "Bulunamadı.")
                }
            }
        }
    }

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun profile(a: Account) = buildJsonObject {
        put("user", buildJsonObject { put("username", a.username) })
        put("xtream", buildJsonObject {
            put("base_url", iptvUrl)
            put("username", a.xtreamUser)
            put("password", a.xtreamPass)
        })
    }

    private fun login(b: JsonObject): JsonElement {
        val a = accounts[b.text("username")]?.takeIf { it.password == b.text("password") }
            ?: throw StubError(401, "Kullanıcı adı veya şifre hatalı.")
        val token = UUID.randomUUID().toString()
        sessions[token] = a
        return JsonObject(profile(a) + ("token" to JsonPrimitive(token)))
    }

    private fun register(b: JsonObject): JsonElement {
        val name = b.text("username")
        if (name.isBlank() || b.text("password").isBlank()) throw StubError(400, "Kullanıcı adı ve şifre gerekli.")
        if (name in accounts) throw StubError(409, "Bu kullanıcı adı zaten alınmış.")
        accounts[name] = Account(name, b.text("password"), b.text("xtream_username"), b.text("xtream_password"))
        return buildJsonObject { put("message", "Hesap oluşturuldu. Şimdi giriş yapabilirsiniz.") }
    }

    /** GET lists; POST add (to the front, unique by type and id), remove or clear. */
    private fun items(list: MutableList<JsonObject>, b: JsonObject): JsonElement {
        val item = JsonObject(b - "action")
        fun same(o: JsonObject) = o.text("item_type") == item.text("item_type") && o.text("item_id") == item.text("item_id")
        when (b.text("action")) {
            "" -> return buildJsonObject { put("items", JsonArray(list.toList())) }
            "add" -> { list.removeAll(::same); list.add(0, item) }
            "remove" -> list.removeAll(::same)
            "clear" -> list.clear()
            else -> throw StubError(400, "Bilinmeyen işlem.")
        }
        return ok()
    }

    private fun remote(b: JsonObject): JsonElement {
        if (b.text("action") == "create") {
            var code: String
            do code = String.format("%06d", random.nextInt(1_000_000)) while (code in pairings)
            pairings[code] = Pairing(code)
            return buildJsonObject { put("code", code) }
        }
        val p = pairings[b.text("code")] ?: throw StubError(404, "Bu kod ile bekleyen bir TV yok.")
        when (b.text("action")) {
            "status" -> return buildJsonObject {
                put("paired", p.paired)
                put("command", p.commands.removeFirstOrNull() ?: JsonNull)
            }
            "claim" -> p.paired = true
            "send" -> {
                if (!p.paired) throw StubError(409, "TV bağlı değil.")
                p.commands.addLast(JsonObject(b - "action" - "code"))
            }
            "unpair" -> { p.paired = false; p.commands.clear() }
            else -> throw StubError(400, "Bilinmeyen işlem.")
        }
        return ok()
    }
}
