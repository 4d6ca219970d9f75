// Stand-in for the payment-options server: a small HTTP server on this machine that answers the SDK's
// calls (/options, /unlink) from its own state (linked mapping ids, each user's instruments, the orders of open flows).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

class StubServer {
    val linked = HashSet<String>()
    val instruments = HashMap<String, JSONArray>()
    val requests = ArrayList<JSONObject>()
    var delayMs = 0L
    private val orders = HashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/options") { exchange ->
            answer(exchange) { request ->
                val mappingId = request.getString("mappingId")
                when {
                    exchange.requestHeaders.getFirst("token").isNullOrBlank() -> 401 to "unauthorized"
                    mappingId !in linked -> 200 to JSONObject().put("type", "CONSENT_NOT_GRANTED")
                        .put("redirectUrl", "ppe://linkInstruments?mappingId=$mappingId").toString()
                    else -> 200 to JSONObject().put("type", "SAVED_INSTRUMENTS")
                        .put("instrumentList", instruments[mappingId] ?: JSONArray())
                        .put("responseData", orders[request.optString("flowId")] ?: JSONObject()).toString()
                }
            }
        }
        server.createContext("/unlink") { exchange ->
            answer(exchange) { request -> (if (linked.remove(request.getString("mappingId"))) 200 else 404) to "{}" }
        }
        server.start()
    }

    /** What a merchant's own server registers when it opens a flow for an order */
    fun openFlow(flowId: String, amount: Int, subEntityId: String) {
        orders[flowId] = JSONObject().put("amountToCheck", amount).put("subEntityId", subEntityId)
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, String>) {
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        requests.add(request)
        Thread.sleep(delayMs)
        val (code, body) = handle(request)
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
