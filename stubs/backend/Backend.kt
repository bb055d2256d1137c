// Stand-in for the app's backend (admin/api.php and admin/pay/sessoin.php), which can't be had
// here: a small HTTP server on 127.0.0.1 that keeps settings, users, wheel blocks and withdrawal
// requests in memory. Runs and tests start it and point Utils.BASE_URL at `url`.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import com.renvavo.orfun.services.Utils

class Backend(port: Int = 0) {
    /** What get_app_details answers; a run or test may change it. */
    val settings = mutableMapOf(
        "app_description" to "100", "key" to "50", "publisher_id" to "cf-app",
        "interstital_ad" to "true", "interstital_ad_id" to "rzp-key", "interstital_ad_click" to "pe-key",
        "banner_ad" to "true", "banner_ad_id" to "orfun@upi", "rewarded_video_ads" to "true",
        "rewarded_video_ads_id" to "cf-code", "app_author" to "true", "payeasy" to "true"
    )

    /** The wheel's blocks as points to background colour. */
    val blocks = mutableListOf("5" to "#E53935", "10" to "#1E88E5", "0" to "#43A047", "20" to "#8E24AA",
        "2" to "#FB8C00", "50" to "#00897B")
    val users = mutableListOf<MutableMap<String, String>>()
    val transactions = mutableListOf<Map<String, String>>()
    /** api.php methods that answer a server error, as a failing backend does. */
    val failing = mutableSetOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}/admin/"

    init {
        server.createContext("/admin/api.php") { ex ->
            if (query(ex)["method"] in failing) ex.sendResponseHeaders(500, 0).also { ex.close() } else answer(ex, api(query(ex)))
        }
        server.createContext("/admin/pay/sessoin.php") { ex ->
            val q = query(ex)
            answer(ex, if ((q["amt"]?.toIntOrNull() ?: 0) > 0)
                JSONObject().put("payment_session_id", "session_" + UUID.randomUUID()).put("order_id", q["odr"])
            else JSONObject().put("message", "invalid amount"))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun user(email: String) = users.firstOrNull { it["email"] == email }

    @Synchronized
    private fun api(q: Map<String, String>): JSONObject {
        val item = JSONObject()
        val found = users.firstOrNull { it["user_id"] == q["user_id"] ?: q["id"] }
        when (q["method"]) {
            "get_app_details" -> settings.forEach { (k, v) -> item.put(k, v) }
            "get_spinner_blocks" -> return JSONObject().put(Utils.ARRAY_NAME, JSONArray(blocks.map {
                JSONObject().put("block_points", it.first).put("block_bg", it.second) }))
            "user_register" -> if (user(q["email"].orEmpty()) != null) {
                item.put("success", 0).put("msg", "email already registered")
            } else {
                val u = mutableMapOf("user_id" to (users.size + 1).toString(), "name" to q["name"].orEmpty(),
                    "email" to q["email"].orEmpty(), "password" to q["password"].orEmpty(), "user_pro_image" to "",
                    "phone" to q["phone"].orEmpty(), "deposit" to "0", "withdraw" to "0",
                    "refercode" to q["code"].orEmpty(), "referby" to q["referby"].orEmpty())
                users.add(u)
                profile(item, u).put("success", 1).put("msg", "registered")
            }
            "user_login" -> {
                val u = user(q["email"].orEmpty())?.takeIf { it["password"] == q["password"] }
                profile(item, u ?: emptyMap()).put("success", if (u == null) 0 else 1)
                    .put("msg", if (u == null) "login failed" else "login successful")
            }
            "forgot_pass" -> if (user(q["email"].orEmpty()) != null) item.put("success", 1).put("msg", "password sent to your email")
                else item.put("success", 0).put("msg", "email not found")
            "user_profile" -> if (found == null) return JSONObject().put(Utils.ARRAY_NAME, JSONArray()) else profile(item, found)
            "update_wallet" -> if (found == null) item.put("msg", "user not found") else {
                found["deposit"] = q["deposit"].orEmpty()
                found["withdraw"] = q["withdraw"].orEmpty()
                item.put("msg", "wallet updated")
            }
            "user_transaction" -> {
                transactions.add(q)
                item.put("msg", "withdraw request sent")
            }
            else -> item.put("msg", "unknown method")
        }
        return JSONObject().put(Utils.ARRAY_NAME, JSONArray().put(item))
    }

    private fun profile(item: JSONObject, u: Map<String, String>): JSONObject {
        for (k in listOf("user_id", "name", "email", "user_pro_image", "phone", "deposit", "withdraw", "refercode"))
            item.put(k, u[k].orEmpty())
        return item
    }

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(ex: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
