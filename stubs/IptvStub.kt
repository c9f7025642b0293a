// Stand-in for the Xtream-style IPTV server that the app's XtreamApi talks to (player_api.php); it
// is not the real server. Its accounts and catalog come from stubs/iptv-catalog.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

open class IptvStub(port: Int = 0, private val data: JsonObject = readData("iptv-catalog.json").jsonObject) :
    StubServer(port) {

    private fun list(key: String): List<JsonObject> = data[key]?.jsonArray?.map { it.jsonObject }.orEmpty()

    override fun handle(ex: HttpExchange): JsonElement {
        if (ex.requestURI.path != "/player_api.php") throw StubError(404, "Bulunamadı.")
        val q = ex.query()
        val account = list("accounts").firstOrNull {
            it.text("username") == q["username"] && it.text("password") == q["password"]
        } ?: throw StubError(401, "Geçersiz IPTV hesabı.")
        return when (val action = q["action"]) {
            null -> buildJsonObject {
                put("user_info", buildJsonObject {
                    put("username", account.text("username"))
                    put("auth", 1)
                    // Status is always "Active" here, even past exp_date, while a real Xtream
                    // panel can report states such as "Expired" or "Banned".
                    put("status", "Active")
                    put("exp_date", account.text("exp_date"))
                    put("max_connections", account.text("max_connections"))
                })
                put("server_info", buildJsonObject {
                    put("url", "127.0.0.1")
                    put("timezone", data.text("timezone"))
                })
            }
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                JsonArray(list(action.removePrefix("get_")))
            "get_live_streams", "get_vod_streams" -> inCategory(list(action.removePrefix("get_")), q["category_id"])
            "get_series" -> inCategory(list("series").map { s ->
                JsonObject(s.filterKeys { it in setOf("series_id", "name", "cover", "category_id", "rating", "releaseDate") })
            }, q["category_id"])
            "get_series_info" -> seriesInfo(q["series_id"].orEmpty())
            else -> throw StubError(400, "Bilinmeyen işlem: $action")
        }
    }

    private fun inCategory(items: List<JsonObject>, categoryId: String?) =
        JsonArray(items.filter { categoryId == null || it.text("category_id") == categoryId })

    /** `info` and `episodes` by season number, as get_series_info answers them. */
    private fun seriesInfo(id: String): JsonElement {
        val s = list("series").firstOrNull { it.text("series_id") == id } ?: throw StubError(404, "Dizi bulunamadı.")
        // Only info and episodes are sent, while real get_series_info answers also carry a
        // top-level seasons list.
        return buildJsonObject {
            put("info", JsonObject(s.filterKeys { it in setOf("name", "plot", "genre", "rating", "cast", "releaseDate", "cover") }))
            put("episodes", buildJsonObject {
                s["seasons"]?.jsonObject?.forEach { (season, eps) ->
                    put(season, buildJsonArray {
                        eps.jsonArray.forEach { e ->
                            val o = e.jsonObject
                            add(buildJsonObject {
                                put("id", o.text("id"))
                                put("episode_num", o.text("episode_num"))
                                put("title", o.text("title"))
                                put("season", season)
                                put("container_extension", o.text("container_extension"))
                                put("info", buildJsonObject {
                                    put("movie_image", o.text("movie_image"))
                                    put("plot", o.text("plot"))
                                })
                            })
                        }
                    })
                }
            })
        }
    }
}
